/*
 * Covers the static helpers of SBaseUtil with fixed inputs and expected outputs. stdout swaps
 * System.out for an in-memory stream around an action and restores it in finally, so printed lines
 * can be asserted even when the action throws.
 */
package com.lanbelor.sfsbuffer;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanbelor.translog.lucene.STLLuceneCfg;

public class SBaseUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String stdout(Runnable run) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			run.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void mainPrintsSampleTimes() {
		// Runnable.run cannot throw checked exceptions, so the ones from main are wrapped.
		String[] lines = stdout(() -> {
			try {
				SBaseUtil.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).split("\\R");
		// Only the first, sixth and fourteenth printed lines are pinned.
		assertEquals("900.ms", lines[0]);
		assertEquals("1.0.min", lines[5]);
		assertEquals("1000.0.day", lines[13]);
	}

	@Test(timeout = 10000)
	public void compressesAndHashes() throws Exception {
		byte[] data = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa".getBytes();
		// Level 0 must return the same array instance, not a copy.
		assertSame(data, SBaseUtil.compress(data, 0));
		byte[] packed = SBaseUtil.compress(data, 9);
		assertTrue(packed.length < data.length);
		assertArrayEquals(data, SBaseUtil.decompress(packed));
		try {
			// Half of the packed bytes must fail with a message naming incomplete input, rather
			// than yield partial data.
			SBaseUtil.decompress(java.util.Arrays.copyOf(packed, packed.length / 2));
			fail("decompressed truncated data");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("incomplete"));
		}
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SBaseUtil.getMd5String(SBaseUtil.getMd5For("abc".getBytes())));
		try {
			// An MD5 digest has 16 bytes, so 15 bytes are refused.
			SBaseUtil.getMd5String(new byte[15]);
			fail("accepted 15 bytes");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void unitStrings() throws Exception {
		assertEquals("0.bytes", SBaseUtil.toSizeUnitString(0));
		// 1536 / 1024 = 1.5 gives 1.5.kb, while an exact 2 MB prints without a fraction.
		assertEquals("1.5.kb", SBaseUtil.toSizeUnitString(1536));
		assertEquals("2.mb", SBaseUtil.toSizeUnitString(2 * 1024 * 1024));
		assertEquals(2097152L, SBaseUtil.fromSizeUnit2Bytes("2.mb"));
		assertEquals(100L, SBaseUtil.fromSizeUnit2Bytes("100.bytes"));
		// A number without a unit is taken as bytes.
		assertEquals(42L, SBaseUtil.fromSizeUnit2Bytes("42"));
		assertEquals("1.5.min", SBaseUtil.toTimeUnitString(90000));
		// 90000 ms is 1.5 min; 1666 ms is 1.666 s and must show as 1.66, cut rather than rounded.
		assertEquals("1.66.sec", SBaseUtil.toTimeUnitString(1666));
		assertEquals("1.5", SBaseUtil.formatDouble(1.499999));
		try {
			// The size parser takes only whole numbers before the unit.
			SBaseUtil.fromSizeUnit2Bytes("1.5.kb");
			fail("accepted a fraction");
		} catch (NumberFormatException expected) {
		}
		try {
			SBaseUtil.toSizeUnitString(-1);
			fail("accepted a negative size");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void parsePathAndMatches() throws Exception {
		// The value contains $1, so a replacement that read it as a group reference would fail;
		// both placeholders must come out literally.
		System.setProperty("sfsbuffer.test.dir", "/x$1");
		assertEquals("/x$1/data//x$1", SBaseUtil.parsePath("{SysProp:sfsbuffer.test.dir}/data/{SysProp:sfsbuffer.test.dir}"));
		assertEquals("plain", SBaseUtil.parsePath("plain"));
		// An unset property, an Env placeholder and an unclosed brace must each be refused.
		for (String bad : new String[] {"{SysProp:sfsbuffer.unset}", "{Env:HOME}", "{SysProp:sfsbuffer.test.dir"}) {
			try {
				SBaseUtil.parsePath(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		assertEquals("/x$1/lucene", new STLLuceneCfg("{SysProp:sfsbuffer.test.dir}/lucene", true, 500, 3000, 400, null, 100, 1000).getDir());
		assertTrue(SBaseUtil.matches("abc", "a.c"));
		assertFalse(SBaseUtil.matches("abcd", "a.c"));
		// NOT: inverts the result, and the pattern must match the whole text, since abcd fails
		// a.c.
		assertTrue(SBaseUtil.matches("abcd", "NOT:a.c"));
		assertFalse(SBaseUtil.matches("abc", "NOT:a.c"));
	}

	@Test
	public void zipsFolderFiles() throws Exception {
		File dir = tmp.newFolder("zip");
		SBaseUtil.writeFile(new File(dir, "a.txt"), "hello".getBytes());
		SBaseUtil.writeFile(new File(dir, "b.skip"), "no".getBytes());
		new File(dir, "sub").mkdir();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// The exclusion pattern drops sub and the .skip file by name; the expected 5 equals the
		// length of hello, the only file added.
		assertEquals(5, SBaseUtil.addDirToZip(dir, zip, "(sub|.*\\.skip)", ".*/"));
		zip.close();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		ZipEntry e = in.getNextEntry();
		assertEquals("a.txt", e.getName());
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		SBaseUtil.copyInOut(in, content);
		assertEquals("hello", content.toString());
		assertNull(in.getNextEntry());
		try {
			// Without exclusions, the sub folder makes the call throw.
			SBaseUtil.addDirToZip(dir, new ZipOutputStream(new ByteArrayOutputStream()));
			fail("zipped a sub folder");
		} catch (Exception expected) {
		}
	}

	@Test
	public void filesPathsAndTexts() throws Exception {
		File dir = tmp.newFolder("files");
		File f = new File(dir, "f.bin");
		SBaseUtil.writeFile(f, new byte[] {1, 2, 3});
		new File(dir, "sub").mkdir();
		SBaseUtil.writeFile(new File(dir, "sub/g.bin"), new byte[10]);
		assertArrayEquals(new byte[] {1, 2, 3}, SBaseUtil.readFromFile(f));
		// 3 + 10 bytes, because files in subfolders count too.
		assertEquals(13, SBaseUtil.dirSize(dir));
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		SBaseUtil.copyInOut(new FileInputStream(f), copy);
		assertArrayEquals(new byte[] {1, 2, 3}, copy.toByteArray());

		assertEquals("c", SBaseUtil.getLastElemFromPath("/a/b/c"));
		assertEquals("", SBaseUtil.getLastElemFromPath("/a/b/"));
		// A trailing slash yields an empty last element, while the array keeps the leading empty
		// element and drops the trailing one.
		assertArrayEquals(new String[] {"", "a", "b"}, SBaseUtil.pathToArray("/a/b/"));
		assertEquals("SBaseUtilTest", SBaseUtil.classNameFromClass(SBaseUtilTest.class));
		// A name given as text keeps the $ part and loses only the package.
		assertEquals("Outer$Inner", SBaseUtil.classNameFromClass("x.y.Outer$Inner"));
		// Three levels give six spaces.
		assertEquals("      ", SBaseUtil.getLevelString(3));
		assertTrue(SBaseUtil.stacktraceToString(new IllegalStateException("boom")).contains("IllegalStateException: boom"));
		assertEquals("NULL Throwable", SBaseUtil.stacktraceToString(null));
		long id = Thread.currentThread().getId();
		String info = SBaseUtil.threadInfoToString(id, true, ManagementFactory.getThreadMXBean()).toString();
		// The dump starts with the id and the thread name and holds the stack, which shows this
		// test method.
		assertTrue(info, info.startsWith("Thread :" + id + " (" + Thread.currentThread().getName() + ")"));
		assertTrue(info.contains("filesPathsAndTexts"));
	}
}
