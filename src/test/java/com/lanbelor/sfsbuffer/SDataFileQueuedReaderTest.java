/*
 * Tests SDataFileQueuedReader, whose constructor reads records in write order and calls next for
 * each until exitReader is called. A Reader.<name> file in the data folder keeps the position
 * between readers of that name. drain logs record metadata plus end for endOfBufferFile, and stops
 * at stopAfter or when noMoreDataAvailable reports nothing more. Other tests cover resume after
 * deletion, an empty folder, a zero wait and concurrent writers.
 */
package com.lanbelor.sfsbuffer;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDataFileQueuedReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Reads until nothing more is there, collecting metadata[0] of each record and the hooks seen. */
	static List<String> drain(SDataFileAccess access, String name, boolean delete, final int stopAfter) throws Exception {
		final List<String> got = new ArrayList<String>();
		// With the fifth argument true, next gets responses without data and loads it through
		// readData; each record must be 400 KB.
		new SDataFileQueuedReader(access, name, delete, 20, true) {
			public void next(SDataFileReadRsp rsp) throws Exception {
				assertFalse(rsp.isDataRead());
				assertEquals(400 * 1024, readData(rsp).length);
				got.add(rsp.metadata()[0]);
				if (got.size() == stopAfter) exitReader(false);
			}
			protected void endOfBufferFile(SDataFileAccess access, SDataFile df) {
				got.add("end");
			}
			protected boolean noMoreDataAvailable(SDataFileAccess access, SDataFile df) {
				// Passes true only when this run got nothing.
				exitReader(got.isEmpty());
				return true;
			}
		};
		return got;
	}

	@Test(timeout = 60000)
	public void readsInOrderResumesAndStartsOver() throws Exception {
		File dir = tmp.newFolder("data");
		SDataFileAccess access = SDataFileAccess.accessReadWrite("q", tmp.newFolder("base"), dir, 1, 4);
		List<SDataFilePointer> written = new ArrayList<SDataFilePointer>();
		for (int i = 0; i < 5; i++) {
			// Odd records use compression level 1 and even ones level 0; the expected lists put
			// the only end hook between records 3 and 4.
			written.add(access.write(new SDataFileStoreRq(new byte[400 * 1024], i % 2, false, "" + i)));
		}
		File marker = new File(dir, "Reader.r");
		assertEquals(Arrays.asList("0", "1"), drain(access, "r", false, 2));
		// After stopping at record 1, the marker begins with the first data file name and a comma.
		assertTrue(new String(SBaseUtil.readFromFile(marker)).startsWith(written.get(0).dataFileName() + ","));
		assertEquals(Arrays.asList("2", "3", "end", "4"), drain(access, "r", false, -1));
		// nothing new: exitReader(true) removes the marker, so the next reader starts over
		assertEquals(Collections.emptyList(), drain(access, "r", false, -1));
		assertFalse(marker.exists());
		// With delete true, files read to their end are removed, while the file of record 4 stays.
		assertEquals(Arrays.asList("0", "1", "2", "3", "end", "4"), drain(access, "r", true, -1));
		assertFalse(new File(dir, written.get(0).dataFileName()).exists());
		assertTrue(new File(dir, written.get(4).dataFileName()).exists());
		access.close();
	}

	@Test(timeout = 60000)
	public void resumesAfterTheReadFileWasDeleted() throws Exception {
		SDataFileAccess access = SDataFileAccess.accessReadWrite("d", tmp.newFolder("base"), tmp.newFolder("data"), 1, 4);
		for (int i = 0; i < 3; i++) {
			access.write(new SDataFileStoreRq(new byte[400 * 1024], false, "" + i));
		}
		// stops once it has read and deleted the first file, before reading from the next one
		final List<String> got = new ArrayList<String>();
		// next never exits, so the reader ends only in endOfBufferFile.
		new SDataFileQueuedReader(access, "d", true, 20) {
			public void next(SDataFileReadRsp rsp) {
				got.add(rsp.metadata()[0]);
			}
			protected void endOfBufferFile(SDataFileAccess access, SDataFile df) {
				exitReader(false);
			}
		};
		assertEquals(Arrays.asList("0", "1"), got);
		// The next reader resumes in the following file and gets record 2.
		assertEquals(Arrays.asList("2"), drain(access, "d", true, -1));
		access.close();
	}

	@Test(timeout = 60000)
	public void waitsOnAnEmptyFolderWithoutGrowingTheStack() throws Exception {
		final SDataFileAccess access = SDataFileAccess.accessReadWrite("e", tmp.newFolder("base"), tmp.newFolder("data"), 1, 4);
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread reader = new Thread(null, () -> {
			try {
				// A 1 ms wait on a 128 KB stack repeats the empty-folder wait many times in the
				// second before the write; a stack that grew with each retry would put an error in
				// errors.
				new SDataFileQueuedReader(access, "e", false, 1) {
					public void next(SDataFileReadRsp rsp) {
						exitReader(false);
					}
				};
			} catch (Throwable e) {
				errors.add(e);
			}
		}, "reader", 128 * 1024);
		reader.start();
		reader.join(1000);
		// join(1000) gave the reader about a second of waiting; this write lets next end it.
		access.write(new SDataFileStoreRq("x".getBytes(), false));
		reader.join();
		assertEquals(Collections.emptyList(), errors);
		access.close();
	}

	@Test
	public void refusesMaxWaitMillisZero() throws Exception {
		SDataFileAccess access = SDataFileAccess.accessReadWrite("q", tmp.newFolder("base"), tmp.newFolder("data"), 1, 4);
		try {
			new SDataFileQueuedReader(access, "r", false, 0) {
				public void next(SDataFileReadRsp rsp) {
				}
			};
			fail("accepted maxWaitMillis 0");
		} catch (IllegalArgumentException expected) {
		}
	}

	interface Records {
		SDataFileStoreRq rq(int thread, int nr) throws Exception;
	}

	/** Starts four threads that each write records 0 .. count-1; their exceptions go to errors. */
	static List<Thread> startWriters(final SDataFileAccess access, final int count, final List<Throwable> errors, final Records records) {
		List<Thread> writers = new ArrayList<Thread>();
		for (int t = 0; t < 4; t++) {
			final int thread = t;
			Thread w = new Thread(() -> {
				try {
					for (int nr = 0; nr < count; nr++) {
						access.write(records.rq(thread, nr));
					}
				} catch (Throwable e) {
					errors.add(e);
				}
			});
			writers.add(w);
			w.start();
		}
		return writers;
	}

	static byte[] content(int thread, int nr) {
		// Lengths run from 1024 to 5119 bytes; for nr 11, 11 * 397 = 4367 and 4367 % 4096 = 271,
		// so the record has 1295 bytes.
		byte[] b = new byte[1024 + (nr * 397) % 4096];
		// The bytes depend on thread, nr and position, so a swapped or mixed record fails the
		// array check.
		for (int i = 0; i < b.length; i++) b[i] = (byte) (thread + nr + i % 13);
		return b;
	}

	@Test(timeout = 120000)
	public void getsEveryRecordOnceWhileWritersWrite() throws Exception {
		final SDataFileAccess access = SDataFileAccess.accessReadWrite("mt", tmp.newFolder("base"), tmp.newFolder("data"), 1, 4);
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		List<Thread> writers = startWriters(access, 1000, errors,
				(thread, nr) -> new SDataFileStoreRq(content(thread, nr), nr % 2 == 0 ? 0 : 6, false, "" + thread, "" + nr));
		final int[] next = new int[4];
		final int[] count = new int[1];
		new SDataFileQueuedReader(access, "mt", false, 20) {
			public void next(SDataFileReadRsp rsp) {
				int thread = Integer.parseInt(rsp.metadata()[0]), nr = Integer.parseInt(rsp.metadata()[1]);
				// Threads interleave, but each thread's records must arrive in that thread's own
				// order.
				assertEquals("thread " + thread, next[thread], nr);
				assertArrayEquals(content(thread, nr), rsp.data());
				next[thread]++;
				// 4 writers × 1000 records = 4000.
				if (++count[0] == 4000) exitReader(false);
			}
		};
		for (Thread w : writers) w.join();
		assertEquals(Collections.emptyList(), errors);
		assertArrayEquals(new int[] {1000, 1000, 1000, 1000}, next);
		access.close();
	}

	@Test(timeout = 120000)
	public void concurrentWritersOfLargeRecordsLoseNone() throws Exception {
		SDataFileAccess access = SDataFileAccess.accessReadWrite("large", tmp.newFolder("base"), tmp.newFolder("data"), 1, 4);
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		for (Thread w : startWriters(access, 150, errors, (thread, nr) -> new SDataFileStoreRq(new byte[400 * 1024], 0, false, thread + "_" + nr))) {
			w.join();
		}
		assertEquals(Collections.emptyList(), errors);
		List<String> read = drain(access, "large", false, -1);
		// Only the record IDs are kept; their first character is the thread, 0 to 3.
		read.removeAll(Collections.singleton("end"));
		int[] next = new int[4];
		for (String id : read) {
			int thread = id.charAt(0) - '0';
			assertEquals(thread + "_" + next[thread]++, id);
		}
		assertArrayEquals(new int[] {150, 150, 150, 150}, next);
		access.close();
	}
}
