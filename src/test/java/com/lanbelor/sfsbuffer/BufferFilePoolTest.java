/*
 * Exercises the pool of data files under base/pool/1mb_pool: one pool per folder, handing a
 * full-size file out at a target path, background refill, repair of a cut file on restart, and the
 * dynamic and read-only kinds. Filling runs on another thread, so the test polls the folder
 * through waitForFullFiles.
 */
package com.lanbelor.sfsbuffer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BufferFilePoolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final long MB = 1024 * 1024;

	/**
	 * Polls every 10 ms with no limit of its own; the test timeout ends it if the exact count of 1
	 * MB files never appears.
	 */
	private void waitForFullFiles(File poolDir, int cnt) throws InterruptedException {
		while (true) {
			File[] files = poolDir.listFiles((d, n) -> n.endsWith(".data"));
			int full = 0;
			for (File f : files) {
				if (f.length() == MB) full++;
			}
			if (files.length == cnt && full == cnt) return;
			Thread.sleep(10);
		}
	}

	@Test(timeout = 60000)
	public void preallocatesHandsOutRefillsAndChecksOnRestart() throws Exception {
		File base = tmp.newFolder("base");
		File poolDir = new File(base, "pool/1mb_pool");
		BufferFilePool pool = new BufferFilePool(base, 1, false, 2, 2, 0, 3, false);
		assertSame(pool, BufferFilePool.getPool(base, 1, false));
		waitForFullFiles(poolDir, 3);
		try {
			// Only one pool may exist per folder, so a second constructor call for the same base
			// must throw.
			new BufferFilePool(base, 1, false, 2, 2, 0, 3, false);
			fail("second pool for the same folder");
		} catch (Exception expected) {
		}

		File target = new File(tmp.getRoot(), "out/a.data");
		assertEquals(target, pool.getNextBufferFile(target));
		assertEquals(MB, target.length());
		try {
			pool.getNextBufferFile(target);
			fail("existing target taken without overwrite");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("exists and overwrite is false"));
		}
		// Three minus one leaves two, which is not below the minimum of two, so no refill is
		// expected yet.
		waitForFullFiles(poolDir, 2);
		pool.getNextBufferFile(target, true);
		// one left, below minCnt 2: refilled in the background to minCnt + extendCnt
		waitForFullFiles(poolDir, 4);
		pool.close();
		assertNull(BufferFilePool.getPool(base, 1, false));

		File damaged = new File(poolDir, "1.data");
		RandomAccessFile raf = new RandomAccessFile(damaged, "rw");
		raf.setLength(10);
		raf.close();
		pool = new BufferFilePool(base, 1, false, 2, 2, 0, 3, false);
		// The constructor brings the 10-byte file back to 1 MB before it returns.
		assertEquals(MB, damaged.length());
		pool.close();
	}

	@Test
	public void dynamicPoolHasEmptyFilesAndReadOnlyPoolDoesNotGrow() throws Exception {
		File base = tmp.newFolder("base");
		BufferFilePool pool = new BufferFilePool(base, 5, true, 1, 1, 0, 2, false);
		// A lookup with size 7 still finds the dynamic pool that was made with 5.
		assertSame(pool, BufferFilePool.getPool(base, 7, true));
		File f = pool.getNextBufferFile(new File(tmp.getRoot(), "d.data"));
		assertEquals(0, f.length());
		pool.close();

		BufferFilePool readOnly = new BufferFilePool(tmp.newFolder("ro"), 1, false, 1, 1, 0, 2, true);
		try {
			readOnly.getNextBufferFile(new File(tmp.getRoot(), "r.data"));
			fail("read-only pool grew");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("read only"));
		}
		readOnly.close();
	}
}
