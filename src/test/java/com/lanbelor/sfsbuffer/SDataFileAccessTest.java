/*
 * Drives SDataFileAccess end to end on temporary folders. Records go in through write, which
 * returns a pointer whose text ID round-trips through toDataFilePointer, and come back through
 * readAll, or through readMetadata followed by readDataOnly. Other tests cover full files, restart
 * from the nowMarker file, an oversized record, listeners, lock files, remove, an interrupted
 * write and preallocated data files.
 */
package com.lanbelor.sfsbuffer;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDataFileAccessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static int dataFiles(File dir) {
		return dir.list((d, n) -> n.endsWith(".data")).length;
	}

	@Test
	public void writesAndReadsBack() throws Exception {
		File base = tmp.newFolder("base"), dir = tmp.newFolder("data");
		SDataFileAccess access = SDataFileAccess.accessReadWrite("rw", base, dir, 1, 4);
		assertSame(access, SDataFileAccess.accessLoaded(dir, "rw", false));
		byte[] big = new byte[20000];
		// i % 7 gives a repeating pattern, so level 9 compression must shrink it below 20000
		// bytes.
		for (int i = 0; i < big.length; i++) big[i] = (byte) (i % 7);
		SDataFilePointer plain = access.write(new SDataFileStoreRq("plain".getBytes(), false, "a", "b"));
		SDataFilePointer packed = access.write(new SDataFileStoreRq(big, 9, true, "z"));
		SDataFilePointer streamed = access.write(new SDataFileStoreRq(new ByteArrayInputStream("stream".getBytes()), 0, false));
		assertTrue(packed.bufferLen() < big.length);

		SDataFileReadRsp rsp = access.readAll(plain);
		assertEquals("plain", new String(rsp.data()));
		assertArrayEquals(new String[] {"a", "b"}, rsp.metadata());
		assertArrayEquals(big, access.readAll(SDataFilePointer.toDataFilePointer(packed.toID())).data());
		// readMetadata leaves the data unread; readDataOnly then loads it for that response.
		rsp = access.readMetadata(SDataFilePointer.toDataFilePointer(streamed.toID()));
		assertFalse(rsp.isDataRead());
		assertEquals("stream", new String(access.readDataOnly(rsp)));
		access.close();

		// A read-only access over the same folders still reads the closed data, but write must be
		// refused.
		SDataFileAccess readOnly = SDataFileAccess.accessReadOnly("rw", base, dir);
		assertArrayEquals(new String[] {"z"}, readOnly.readAll(packed).metadata());
		try {
			readOnly.write(new SDataFileStoreRq("x".getBytes(), false));
			fail("read-only access wrote");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("read only"));
		}
	}

	@Test
	public void pointerIdsAndArguments() throws Exception {
		// An ID is the file name, start and length joined by semicolons.
		SDataFilePointer p = SDataFilePointer.toDataFilePointer("a.data;128;64");
		assertEquals("a.data", p.dataFileName());
		assertEquals(128, p.startPos());
		assertEquals(64, p.len());
		assertEquals("a.data;128;64", p.toID());
		// Null, a missing field, a non-number and a negative start are each rejected.
		for (String bad : new String[] {null, "a.data;1", "a.data;x;1", "a.data;-2;1"}) {
			try {
				SDataFilePointer.toDataFilePointer(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			SDataFileAccess.accessReadWrite("zero", tmp.newFolder(), tmp.newFolder(), 0, 4);
			fail("accepted dataFileSizeMB 0");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void fullFileMovesToNextAndRestartResumes() throws Exception {
		File base = tmp.newFolder("base"), dir = tmp.newFolder("data");
		SDataFileAccess access = SDataFileAccess.accessReadWrite("full", base, dir, 1, 4);
		// Two 400 KB records fit one 1 MB file; the third does not, so it starts a new file.
		byte[] rec = new byte[400 * 1024];
		SDataFilePointer p1 = access.write(new SDataFileStoreRq(rec, false, "1"));
		SDataFilePointer p2 = access.write(new SDataFileStoreRq(rec, false, "2"));
		SDataFilePointer p3 = access.write(new SDataFileStoreRq(rec, false, "3"));
		assertEquals(p1.dataFileName(), p2.dataFileName());
		assertNotEquals(p1.dataFileName(), p3.dataFileName());
		byte[] first = SBaseUtil.readFromFile(new File(dir, p1.dataFileName()));
		// A full file ends in the text -1, which is its end marker.
		assertEquals("-1", new String(first, first.length - 2, 2));
		File current = new File(dir, p3.dataFileName());
		// nowMarker holds the absolute path of the file being written.
		assertEquals(current.getAbsolutePath(), new String(SBaseUtil.readFromFile(new File(dir, "nowMarker"))));
		access.close();

		SDataFileAccess again = SDataFileAccess.accessReadWrite("again", base, dir, 1, 4);
		SDataFilePointer p4 = again.write(new SDataFileStoreRq("after".getBytes(), false, "4"));
		assertEquals(p3.dataFileName(), p4.dataFileName());
		// A new access continues in the current file; the next record starts at startPos + len + 1
		// of the last one.
		assertEquals(p3.startPos() + p3.len() + 1, p4.startPos());
		assertEquals("2", again.readAll(p2).metadata()[0]);
		assertEquals("after", new String(again.readAll(p4).data()));
		again.close();

		// a stop between the end marker and the nowMarker: the ended file is not written again
		SBaseUtil.writeFile(new File(dir, "nowMarker"), new File(dir, p1.dataFileName()).getAbsolutePath().getBytes());
		SDataFileAccess third = SDataFileAccess.accessReadWrite("third", base, dir, 1, 4);
		// nowMarker points at the first file again, but that file already ends in the marker, so
		// the write must go elsewhere.
		assertNotEquals(p1.dataFileName(), third.write(new SDataFileStoreRq("5".getBytes(), false)).dataFileName());
		third.close();
	}

	@Test(timeout = 60000)
	public void recordLargerThanDataFileFailsAfterTenTries() throws Exception {
		File dir = tmp.newFolder("data");
		SDataFileAccess access = SDataFileAccess.accessReadWrite("big", tmp.newFolder("base"), dir, 1, 4);
		access.write(new SDataFileStoreRq("small".getBytes(), false));
		int before = dataFiles(dir);
		try {
			// 2 MB never fits a 1 MB file, so the write must give up after ten tries.
			access.write(new SDataFileStoreRq(new byte[2 * 1024 * 1024], false));
			fail("oversized record written");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("after 10 tries"));
		}
		assertTrue(dataFiles(dir) <= before + 10);
		SDataFilePointer p = access.write(new SDataFileStoreRq("small".getBytes(), false));
		assertEquals("small", new String(access.readAll(p).data()));
		// the data files that the oversized record ended hold only the end marker
		final List<String> read = new ArrayList<String>();
		// Reads from the start of the folder and must get just the two small records.
		new SDataFileQueuedReader(access, "big", false, 20) {
			public void next(SDataFileReadRsp rsp) {
				read.add(new String(rsp.data()));
				if (read.size() == 2) exitReader(false);
			}
		};
		assertEquals(Arrays.asList("small", "small"), read);
		access.close();
	}

	@Test
	public void listenersHearEachRecordOnce() throws Exception {
		SDataFileAccess access = SDataFileAccess.accessReadWrite("listen", tmp.newFolder("base"), tmp.newFolder("data"), 1, 4);
		final AtomicInteger calls = new AtomicInteger();
		SDataFileListener listener = (df, rq, p) -> calls.incrementAndGet();
		access.addListener(listener);
		// Adding the same listener a second time must not double the calls.
		access.addListener(listener);
		byte[] rec = new byte[400 * 1024];
		for (int i = 0; i < 3; i++) {
			access.write(new SDataFileStoreRq(rec, false));
		}
		assertEquals(3, calls.get());
		access.removeListener(listener);
		access.write(new SDataFileStoreRq(rec, false));
		assertEquals(3, calls.get());
		access.close();
	}

	@Test
	public void closeReleasesAndRemoveDeletes() throws Exception {
		File base = tmp.newFolder("base"), dir = tmp.newFolder("data");
		SDataFileAccess access = SDataFileAccess.accessReadWrite("close", base, dir, 1, 4);
		SDataFilePointer p = access.write(new SDataFileStoreRq("x".getBytes(), false));
		access.forceWrite();
		File lock = new File(dir, p.dataFileName() + ".lock");
		assertTrue(lock.exists());
		access.close();
		// The lock file beside the current data file exists while the access is open and is gone
		// after close.
		assertFalse(lock.exists());
		// Closing also drops the pool registered for base, until a new access opens one.
		assertNull(BufferFilePool.getPool(base, 1, true));
		SDataFileAccess reopened = SDataFileAccess.accessReadWrite("close", base, dir, 1, 4);
		assertNotSame(access, reopened);
		assertNotNull(BufferFilePool.getPool(base, 1, true));
		reopened.close();

		File base2 = tmp.newFolder("base2"), dir2 = tmp.newFolder("data2");
		SDataFileAccess other = SDataFileAccess.accessReadWrite("remove", base2, dir2, 1, 4);
		p = other.write(new SDataFileStoreRq("x".getBytes(), false));
		// remove deletes the written data files, yet the access keeps writing afterwards.
		other.remove();
		assertFalse(new File(dir2, p.dataFileName()).exists());
		p = other.write(new SDataFileStoreRq("y".getBytes(), false));
		assertTrue(new File(dir2, p.dataFileName()).exists());
		other.close();
		other = SDataFileAccess.accessReadWrite("remove", base2, dir2, 1, 4);
		assertEquals(p.dataFileName(), other.write(new SDataFileStoreRq("z".getBytes(), false)).dataFileName());
		other.close();
	}

	@Test
	public void interruptedWriteReleasesItsPermit() throws Exception {
		// With 1 as the last argument, a single codec permit is available, so a permit kept by the
		// failed write would show as 0 below.
		SDataFileAccess access = SDataFileAccess.accessReadWrite("interrupt", tmp.newFolder("base"), tmp.newFolder("data"), 1, 1);
		try {
			// Setting the interrupt flag inside metadataToByteA makes the channel write fail with
			// ClosedByInterruptException.
			access.write(new SDataFileStoreRq("x".getBytes(), false) {
				byte[] metadataToByteA() throws Exception {
					Thread.currentThread().interrupt();
					return super.metadataToByteA();
				}
			});
			fail("interrupted write went through");
		} catch (java.nio.channels.ClosedByInterruptException expected) {
		} finally {
			// Clears the flag so the rest of the test runs uninterrupted.
			Thread.interrupted();
		}
		assertEquals(1, access.getCodecSemaphore().availablePermits());
		SDataFilePointer p = access.write(new SDataFileStoreRq("y".getBytes(), false));
		assertEquals("y", new String(access.readAll(p).data()));
		access.close();
	}

	@Test(timeout = 60000)
	public void fixedSizeFilesAreWrittenFromTheirStart() throws Exception {
		File base = tmp.newFolder("base"), dir = tmp.newFolder("data");
		// With pool counts given and false for dynamic, the data files come preallocated at full
		// size, yet the first record must still start at 0.
		final SDataFileAccess access = SDataFileAccess.access("fixed", base, dir, 1, false, 4, 2, 2, 0, 3);
		final List<SDataFilePointer> written = new ArrayList<SDataFilePointer>();
		Thread writer = new Thread(() -> {
			try {
				for (int i = 0; i < 600; i++) {
					written.add(access.write(new SDataFileStoreRq(new byte[5000], false, "" + i)));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		final List<String> read = new ArrayList<String>();
		// Reads while the writer writes and must see all 600 records in write order.
		new SDataFileQueuedReader(access, "fixed", false, 20) {
			public void next(SDataFileReadRsp rsp) {
				assertEquals(5000, rsp.data().length);
				read.add(rsp.metadata()[0]);
				if (read.size() == 600) exitReader(false);
			}
		};
		writer.join();
		for (int i = 0; i < 600; i++) {
			assertEquals("" + i, read.get(i));
		}
		assertEquals(0, written.get(0).startPos());
		// 600 × 5000 bytes is about 2.9 MB, more than two 1 MB files can hold.
		assertTrue(dataFiles(dir) > 2);
		access.close();

		SDataFilePointer last = written.get(599);
		SDataFileAccess again = SDataFileAccess.access("fixed2", base, dir, 1, false, 4, 2, 2, 0, 3);
		SDataFilePointer p = again.write(new SDataFileStoreRq("after".getBytes(), false));
		assertEquals(last.dataFileName(), p.dataFileName());
		// On a preallocated file, the restart must find the end of the last record, not the end of
		// the file.
		assertEquals(last.startPos() + last.len() + 1, p.startPos());
		again.close();
	}
}
