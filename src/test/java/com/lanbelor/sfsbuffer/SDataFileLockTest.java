/*
 * Checks SDataFileLock on a file in a subfolder that does not yet exist. A forced lock allows
 * writes that replace the whole content, releasing the lock forbids writes, and a read-only
 * opening without a lock reads but refuses writes.
 */
package com.lanbelor.sfsbuffer;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDataFileLockTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileLockWritesReadsAndRefusesReadOnlyWrites() throws Exception {
		File f = new File(tmp.getRoot(), "sub/lock.txt");
		SDataFileLock lock = new SDataFileLock(f);
		lock.tryLockFileForced();
		assertNotNull(lock.getFLock());
		lock.writeFile("a longer content".getBytes());
		// The shorter second write must leave no tail of the first, so readFile gives exactly abc.
		lock.writeFile("abc".getBytes());
		assertEquals("abc", new String(lock.readFile()));
		lock.releaseFileLock();
		try {
			lock.writeFile("x".getBytes());
			fail("wrote without lock");
		} catch (Exception expected) {
		}

		SDataFileLock reader = new SDataFileLock(f);
		reader.openWithoutLockReadOnly();
		assertEquals("abc", new String(reader.readFile()));
		try {
			reader.writeFile("x".getBytes());
			fail("wrote read-only");
		} catch (IllegalArgumentException expected) {
		}
		reader.releaseFileLock();
	}
}
