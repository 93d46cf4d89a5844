/*
 * Tests for ThreadedFileWriter covering concurrent writes while files roll, rolling by size and by
 * time, background deletion of old rolled files, and the class's own main run in a child JVM. Each
 * test creates a writer with instance(file, four numbers) in a JUnit temporary folder, writes,
 * closes it, then reads the files back with SBaseUtil.readFromFile to check their names and
 * contents.
 */
package com.lanbelor.sfsbuffer;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThreadedFileWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Matches siblings named after the file plus a dot, which are the rolled copies; the live file
	 * itself never matches.
	 */
	private File[] rolled(final File file) {
		return file.getParentFile().listFiles((d, n) -> n.startsWith(file.getName() + "."));
	}

	@Test
	public void manyThreadsWriteWholeNumberedLinesWhileItRolls() throws Exception {
		final ThreadedFileWriter writer = ThreadedFileWriter.instance(tmp.newFile("many.log"), 200, -1, -1, -1);
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 4; t++) {
			final int thread = t;
			Thread th = new Thread(() -> {
				try {
					for (int i = 0; i < 1000; i++) {
						writer.write(("t" + thread + ":").getBytes(), ("line-" + thread + "-" + i).getBytes(), true, true, false);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			threads.add(th);
			th.start();
		}
		for (Thread th : threads) th.join();
		writer.close();
		// rolled files, several within one second, and the current one
		Set<String> numbers = new HashSet<String>();
		for (File f : tmp.getRoot().listFiles()) {
			for (String line : new String(SBaseUtil.readFromFile(f)).split("\n")) {
				// The backreference requires the thread id in the prefix to equal the one in the
				// body, so a line mixing two threads' writes fails.
				assertTrue(line, line.matches("\\d+ t(\\d):line-\\1-\\d+"));
				// The leading number must be unique across the rolled and live files; 4 threads
				// times 1000 writes gives the 4000 expected below.
				assertTrue(line, numbers.add(line.substring(0, line.indexOf(' '))));
			}
		}
		assertEquals(4000, numbers.size());
	}

	@Test
	public void rollsBySizeAndByTime() throws Exception {
		File bySize = new File(tmp.getRoot(), "size.log");
		ThreadedFileWriter writer = ThreadedFileWriter.instance(bySize, 20, -1, -1, -1);
		for (int i = 0; i < 3; i++) {
			writer.write(("record-" + i + "-xxxxx").getBytes());
		}
		writer.close();
		File[] rolled = rolled(bySize);
		assertEquals(1, rolled.length);
		// Rolled names end in a timestamp of digits shaped like yyyy-MM-dd-HH:mm:ss.
		assertTrue(rolled[0].getName().matches("size\\.log\\.\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d"));
		// Each record is 14 bytes against a limit of 20. The first two records (28 bytes) stay
		// together, so the third write is the one that rolls.
		assertEquals("record-0-xxxxxrecord-1-xxxxx", new String(SBaseUtil.readFromFile(rolled[0])));
		assertEquals("record-2-xxxxx", new String(SBaseUtil.readFromFile(bySize)));

		File byTime = new File(tmp.getRoot(), "time.log");
		// the switch time passed two and a half periods ago: one roll catches up
		writer = ThreadedFileWriter.instance(byTime, -1, 60000, System.currentTimeMillis() - 150000, -1);
		writer.write("old".getBytes());
		writer.write("new".getBytes());
		writer.close();
		// Only one rolled file is expected, so both writes end up in the live file.
		assertEquals(1, rolled(byTime).length);
		assertEquals("oldnew", new String(SBaseUtil.readFromFile(byTime)));
	}

	@Test(timeout = 30000)
	public void cleanupDeletesOldRolledFilesUntilClose() throws Exception {
		File file = new File(tmp.getRoot(), "clean.log");
		ThreadedFileWriter writer = ThreadedFileWriter.instance(file, 20, -1, -1, 200);
		File old = new File(tmp.getRoot(), "clean.log.old");
		old.createNewFile();
		old.setLastModified(System.currentTimeMillis() - 60000);
		// Wait for background cleanup to delete the file aged one minute; the test timeout bounds
		// this loop.
		while (old.exists()) {
			Thread.sleep(20);
		}
		for (int i = 0; i < 3; i++) {
			writer.write("0123456789ab".getBytes());
		}
		assertEquals(1, rolled(file).length);
		writer.close();
		// After close, a freshly aged file must survive 200 ms, which shows that cleanup has
		// stopped.
		old.createNewFile();
		old.setLastModified(System.currentTimeMillis() - 60000);
		Thread.sleep(200);
		assertTrue("cleanup task still runs after close", old.exists());
	}

	@Test(timeout = 60000)
	public void demoWritesZeroToNine() throws Exception {
		// Runs the class's main in a new JVM inside the temp folder, with output sent to out.txt.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				ThreadedFileWriter.class.getName()).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(tmp.newFile("out.txt")).start();
		assertEquals(0, p.waitFor());
		assertEquals("0123456789", new String(SBaseUtil.readFromFile(new File(tmp.getRoot(), "ThreadedFileWriter.log"))));
	}
}
