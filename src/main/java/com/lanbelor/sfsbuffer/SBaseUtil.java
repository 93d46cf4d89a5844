package com.lanbelor.sfsbuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.Thread.State;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public final class SBaseUtil {

	private static Logger log = Logger.getLogger(SBaseUtil.class);
	
	private SBaseUtil() {
		// INFO: kein Konstruktor
	}		
	
	/**
	 * Reads the whole file into one array. Java arrays are int-indexed, so lengths above
	 * Integer.MAX_VALUE are rejected before allocating. readFully throws EOFException if the file
	 * holds fewer bytes than its reported length when read.
	 */
	public static byte[] readFromFile(File file) throws Exception {
		if (file == null) {
			throw new IllegalArgumentException("Given File to read from is NULL!");
		}		
		long len = file.length();
	    if (len > Integer.MAX_VALUE) {
	    	throw new Exception("File too large");
	    }
	    byte[] bytes = new byte[(int)len];
	    
	    FileInputStream in = new FileInputStream(file);
	    try {
	    	new DataInputStream(in).readFully(bytes);
	    } finally {
	    	try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    return bytes;	
	}

	/**
	 * FileOutputStream creates the file or truncates an existing one, so the file ends up holding
	 * exactly these bytes.
	 */
	public static void writeFile(File file, byte[] bytes) throws Exception {
		if (file == null) {
			throw new IllegalArgumentException("Given File to write to is NULL!");
		}
		if (bytes == null) {
			throw new IllegalArgumentException("Given ByteArray to write to File is NULL!");
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies in 2048-byte chunks until read returns -1. Neither stream is closed or flushed; the
	 * caller owns both.
	 */
	public static void copyInOut(InputStream in, OutputStream out) throws IOException {
		if (in == null) {
			throw new IllegalArgumentException("Given InputStream to copy from is NULL!");
		}
		if (out == null) {
			throw new IllegalArgumentException("Given OutputStream to copy to is NULL!");
		}
		byte[] buffer = new byte[2048];
		int readL = 0;
		while ((readL = in.read(buffer)) != -1) {
			out.write(buffer, 0, readL);    		
		}
	}		
	
	/**
	 * Expects zlib-wrapped data (nowrap false), as produced by compress with a positive level;
	 * inflate throws DataFormatException on corrupt input.
	 */
	public static byte[] decompress(byte[] data) throws Exception {
		if (data == null) {
			throw new IllegalArgumentException("Given ByteArray to decompress is NULL!");
		}
		boolean trace = log.isTraceEnabled();
		long stop = 0L;
		if (trace) {
    		stop = System.currentTimeMillis();
    	}
		Inflater inflater = new Inflater(false);
		inflater.setInput(data);
				
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024); 
		byte[] buffer = new byte[1024];
		try {
			while (!inflater.finished()) {
				int done = inflater.inflate(buffer);
				// Nothing inflated while more input or a dictionary is needed: the data is incomplete.
				if (done == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new Exception("Given ByteArray to decompress is incomplete!");
				}
				out.write(buffer, 0, done);
			}
		} finally {
			// Frees the inflater's native memory even when inflating fails.
			inflater.end();
		}
		byte[] res = out.toByteArray();
		
		if (trace) {				    		
    		log.trace("decompressed " + data.length + " bytes to :" + res.length + " bytes in :" + (System.currentTimeMillis() - stop));
    	}
		return res;
	}
	
	/**
	 * A level of 0 or below returns the input array itself, uncompressed and without a zlib
	 * header, so decompress cannot read that result.
	 */
	public static byte[] compress(byte[] data, int deflaterMode) throws Exception {
		if (data == null) {
			throw new IllegalArgumentException("Given ByteArray to compress is NULL!");
		}
		if (deflaterMode <= 0) {
			return data;
		}
		boolean trace = log.isTraceEnabled();
		long stop = 0L;
		if (trace) {
    		stop = System.currentTimeMillis();
    	}
		
		Deflater deflater = new Deflater(deflaterMode, false);
		deflater.setInput(data);
		// finish() marks the input as complete, so deflate drains everything and finished()
		// eventually turns true to end the loop.
		deflater.finish();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
	    byte[] buffer = new byte[1024];		    
	    while (!deflater.finished()) {
	         int done = deflater.deflate(buffer); // returns the number of compressed bytes written
	         out.write(buffer, 0, done);
	    }
	    deflater.end();
	    byte[] res = out.toByteArray();
	    
	    if (trace) {		    		
    		log.trace("compressed " + data.length + " bytes to :" + res.length + " bytes in :" + (System.currentTimeMillis() - stop));
    	}
	    return res;
	}
	
	public static byte[] getMd5For(byte[] b) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(b);
		return md.digest();
	}

	/**
	 * Turns each byte into two lowercase hex digits, high nibble first. For byte 0xAB (-85), the
	 * shift sign-extends, and masking with 0xf gives 0xA, then 0xB, so the output is "ab". 16
	 * bytes give 32 characters.
	 */
	public static String getMd5String(byte[] md5) {
		if (md5.length != 16) {
			throw new IllegalArgumentException("md5.length=" + md5.length);
		}
		
		char[] md5Hex = new char[2 * md5.length];
	    for (int i = 0; i < md5.length; i++) {
	      int bi = 0xf & (md5[i] >> 4);
	      char c = Character.forDigit(bi, 16);
	      md5Hex[2*i] = c;
	      bi = 0xf & md5[i];
	      c = Character.forDigit(bi, 16);
	      md5Hex[(2*i)+1] = c;
	    }
	
	    return new String(md5Hex);
	}
	  
	/**
	 * Uses the default locale's symbols, so a comma decimal separator can appear; both formatters
	 * replace it with a dot.
	 */
	private static DecimalFormat dmf = new DecimalFormat("#.##");
	public static String formatDouble(double value) {
		return dmf.format(value).replace(",", ".");
	}

	/**
	 * Returns the text after the last slash: "a/b/c" gives "c", "a/b/" gives "", and "abc" is
	 * returned whole.
	 */
	public static String getLastElemFromPath(String path) throws Exception {
		if (path == null) {
			throw new IllegalArgumentException("Given Path to get the last element/directory is NULL!");
		}
		if (path.length() <= 0) {
			throw new IllegalArgumentException("Given Path-Length to get the last element/directory is <= 0 !");
		}
		
		int index = path.lastIndexOf("/");
		if (index == -1) {
			return path;
		}
		return path.substring(index + 1, path.length());
	}

	public static String[] pathToArray(String path) throws Exception {
		if (path == null) {
			throw new IllegalArgumentException("Given Path to convert to Array is NULL!");
		}
		if (path.length() <= 0) {
			throw new IllegalArgumentException("Given Path-Length to convert to Array is <= 0 !");
		}
		// String.split drops trailing empty strings but keeps leading ones: "/a/b/" gives ["",
		// "a", "b"].
		return path.split("/");
	}


	/**
	 * String.matches must match the whole input. A "NOT:" prefix inverts the result: with
	 * "NOT:.*\\.tmp", the input "x.log" yields true.
	 */
	public static boolean matches(String input, String regex) throws Exception {
		if (input == null) {
			throw new IllegalArgumentException("Given String to match with REGEX is NULL!");
		}
		if (regex == null) {
			throw new IllegalArgumentException("Given REGEX to match with String is NULL!");
		}
		
		if (regex.startsWith("NOT:")) {
			regex = regex.replaceAll("NOT:", "");
			return !input.matches(regex);
		}
		
		return input.matches(regex);
	}

	public static long addDirToZip(File dir, ZipOutputStream zip) throws Exception {
		return addDirToZip(dir, zip, null, null);
	}
	
	/**
	 * Zips only the files directly inside dir. exclude is a regex tested against the bare file
	 * name. pathReplace is a regex removed from each entry path: for "/data/logs/a.log" with
	 * "/data/", the entry is "logs/a.log". Returns the summed uncompressed length of the zipped
	 * files. If listFiles gives null, nothing is added and the result is 0.
	 */
	public static long addDirToZip(File dir, ZipOutputStream zip, String exclude, String pathReplace) throws Exception {
		if (dir == null) {
			throw new IllegalArgumentException("Given Directory to add to ZipOutputStream is NULL!");
		}
		if (zip == null) {
			throw new IllegalArgumentException("Given ZipOutputStream to add Directory to is NULL!");
		}

		File[] files = dir.listFiles();
		
		long oldSize = 0L;
		for (int i=0; (files != null) && (i < files.length); i++) {
			File file = files[i];
			
			if ((exclude != null) && (file.getName().matches(exclude))) {
				continue; // INFO: file NOT zip-it!
			}
			
			if (file.isDirectory()) {
				// Entries added before the subdirectory was found stay in the zip stream.
				throw new Exception("FOUND dir in dir - unable to ZIP :" + file.getAbsolutePath());
			}
			oldSize += file.length();
			
			FileInputStream in = new FileInputStream(file);
			try {
				String path = file.getPath();
				if (pathReplace != null) {
					path = path.replaceAll(pathReplace, "");
				}
				// putNextEntry closes any previous entry, so no explicit closeEntry is needed
				// between files.
				zip.putNextEntry(new ZipEntry(path));
				copyInOut(in, zip);
			} finally {
				in.close();
			}
		}
		return oldSize;
	}

	
	/**
	 * Picks the largest unit below 1024 of the next unit up. For example, 1536 is at least 1024
	 * but below 1048576, so 1536/1024 = 1.5, giving "1.5.kb".
	 */
	public static String toSizeUnitString(long value) {
		if (value < 0) {
			throw new IllegalArgumentException("Given Size-Value to convert to kb/mb/gb must be greater than 0!");
		}		
		if (value == 0) {
			return "0.bytes";
		} else if (value < 1024) {
			return toDoubleString(value) + ".bytes";
		} else if (value < (1024 * 1024)) {
			return toDoubleString(value / 1024.0F) + ".kb";
		} else if (value < (1024 * 1024 * 1024)) {
			return toDoubleString(value / 1024.0F / 1024.0F) + ".mb";
		}  else {
			return toDoubleString(value / 1024.0F / 1024.0F / 1024.0F) + ".gb";
		} 
	}

	/**
	 * Inverse of the unit labels, for whole numbers only. "2.kb" becomes 2 × 1024 = 2048; text
	 * without a known suffix is parsed as a plain byte count.
	 */
	public static long fromSizeUnit2Bytes(String value) {
		if (value.endsWith(".b")) {
			return Long.parseLong(value.replaceAll(".b", ""));
		} else if (value.endsWith(".bytes")) {
			return Long.parseLong(value.replaceAll(".bytes", ""));			
		} else if (value.endsWith(".kb")) {
			return Long.parseLong(value.replaceAll(".kb", "")) * 1024L;
		} else if (value.endsWith(".mb")) {
			return Long.parseLong(value.replaceAll(".mb", "")) * 1024L * 1024L;
		} else if (value.endsWith(".gb")) {
			return Long.parseLong(value.replaceAll(".gb", "")) * 1024L * 1024L * 1024L;
		} else {
			return Long.parseLong(value);
		}
	}
	
	/**
	 * Picks a unit by threshold and keeps at most two decimals by truncating. For example, 100000
	 * ms is below one hour, 100000/60000 gives "1.6666666", and that is cut to "1.66.min".
	 */
	public static String toTimeUnitString(long value) throws Exception {
		if (value < 0) {
			throw new IllegalArgumentException("Given Time-Value to convert to sec/min/h must be greater than 0!");
		}		
		if (value < 1000) {
			return value + ".ms";
		} else if (value < (1000 * 60)) {
			return cutFloat(value / 1000.0F + "") + ".sec";
		} else if (value < (1000 * 60 * 60)) {
			return cutFloat(value / 60000.0F + "") + ".min";
		} else if (value < (1000 * 60 * 60 * 24)) {
			return cutFloat(value / 3600000.0F + "") + ".hour";
		} else {
			return cutFloat(value / 86400000.0F + "") + ".day";
		}
	}

	/**
	 * Truncates rather than rounds, keeping up to two characters after the first dot.
	 */
	private static String cutFloat(String s) {
		int i = s.indexOf(".");
		if ((i == -1) || (s.length() <= (i + 3))) {
			return s;
		}
		return s.substring(0, i + 3);
	}

	public static String toDoubleString(double value) { 
		return dmf.format(value).replace(",", ".");
	}
	
	/**
	 * Repeatedly expands "{SysProp:name}" into that system property until no "{" remains. For
	 * example, "{SysProp:user.home}/cfg" becomes "/home/x/cfg" when user.home is "/home/x". Any
	 * other brace content raises an exception.
	 */
	public static String parsePath(String path) throws Exception {
		if (path == null) {
			throw new IllegalArgumentException("Given Path to parse is NULL!");
		}		
		
		while (true) {
			int start = path.indexOf("{");
			if (start == -1) {
				return path;
			}
			int end = path.indexOf("}");
			if (end == -1) {
				throw new IllegalArgumentException("STLUtil.parsePath - found start '{' but not end '}' marker in path :" + path);
			}
			String value = path.substring(start, end + 1);
			if (value.startsWith("{SysProp:")) {
				String sysProp = value.replaceAll("\\{SysProp:", "");
				sysProp = sysProp.substring(0, sysProp.length() - 1);
				String sysPropVal = (String) System.getProperties().get(sysProp);
				if (sysPropVal == null) {
					throw new IllegalArgumentException("STLUtil.parsePath - SysProp is NULL :" + sysProp);
				} 
				// replaceAll treats its first argument as a regex, so the braces are escaped.
				// quoteReplacement keeps "$" or "\" in the property value literal. Every
				// occurrence is replaced in one pass.
				String newVal = value.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}");
				path = path.replaceAll(newVal, Matcher.quoteReplacement(sysPropVal));
			} else {
				throw new IllegalArgumentException("STLUtil.parsePath - unknown pathProp :" + value);	
			}
		}
	}
	
	
	private static InetAddress localInetAddress = null;
	static {
		try {
			localInetAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}
	public static InetAddress getLocalInetAddress() {
		return localInetAddress;
	}
	
	public static String stacktraceToString(final Throwable throwable) {
		// The byte conversions in this method use the platform default charset.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (throwable != null) {
			throwable.printStackTrace(new PrintStream(buffer));
		} else {
			try {
				buffer.write("NULL Throwable".getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return new String(buffer.toByteArray());
	}
	
	public static String classNameFromClass(Class<?> clazz) {
		return classNameFromClass(clazz.getName());
	}
	/**
	 * Returns the text after the last dot: "java.lang.String" gives "String". With no dot,
	 * lastIndexOf returns -1, so the whole string comes back.
	 */
	public static String classNameFromClass(String className) {
		return className.substring(className.lastIndexOf(".") + 1);
	}
	
	/**
	 * Two spaces per level, so level 3 yields six spaces and level 0 yields "".
	 */
	public static String getLevelString(int level) throws Exception {
		if (level < 0) {
			throw new IllegalArgumentException("Given shifting-level must be greater than -1!");
		}
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < level; i++) {
			sb.append("  ");
		}
		return sb.toString();
	}	
	
	public static StringBuffer threadInfoToString(long id, boolean printStack, ThreadMXBean thbean) {
		// Fetches thread info with a stack depth of at most 20 frames.
		return threadInfoToString(id, printStack, thbean, thbean.getThreadInfo(id, 20));
	}
	public static StringBuffer threadInfoToString(long id, boolean printStack, ThreadMXBean thbean, ThreadInfo info) {
		StringBuffer buf = new StringBuffer();
		
		// ThreadInfo is null when no live thread has this id.
		if (info == null) {
			return new StringBuffer("Thread with ID '" + id + "' is inactive");
		}
		State state = info.getThreadState();
		buf.append("Thread :" + info.getThreadId() + " (" + info.getThreadName() + ") in state '" + state + "' \n");
		// CPU and user times are reported in nanoseconds and divided by 1e6 to get milliseconds.
		buf.append("CPU Time :" + (thbean.getThreadCpuTime(id) / 1000000D) + ".ms, USR time :" + (thbean.getThreadUserTime(id) / 1000000D) + ".ms\n");
		buf.append("Blocked cnt :" + info.getBlockedCount() + ", Waited cnt :" + info.getWaitedCount());
		// Blocked and waited times are only reported when contention monitoring is enabled.
		if (thbean.isThreadContentionMonitoringEnabled()) {
			buf.append(", Blocked time :" + info.getBlockedTime() + ", Waited time :" + info.getWaitedTime() + "\n");
		} else {
			buf.append("\n");
		}
		
		if (state == State.WAITING) {
			buf.append("Waiting :" + info.getLockName() + ")\n");
		} else if (state == State.BLOCKED) {
			buf.append("Blocked :" + info.getLockName() + ")\n");
			buf.append("Blocked by :" + info.getLockOwnerId() + " (" + info.getLockOwnerName() + ")\n");
		} 
		if (printStack) {
			buf.append("Thread StackTrace:\n");
			for(StackTraceElement stack : info.getStackTrace()) {
				buf.append("    " + stack.toString() + "\n");
			}
		}
		return buf;
	}
	
	public static long dirSize(File dir) {
		return dirSize(dir, 0);
	}
	/**
	 * Recurses with a running total: each subdirectory call receives the size so far and returns
	 * it increased. A directory holding a 100-byte file and a subdirectory with a 50-byte file
	 * gives 150.
	 */
	private static long dirSize(File dir, long size) {
		if (dir == null) return 0;
		
		File[] files = dir.listFiles();
		if (files != null) {
			for(File file : files) {
				if (file.isDirectory()) {
					size = dirSize(file, size);
				}  else {
					size += file.length();
				}
			}
		}
		return size;
	}

	/**
	 * Prints sample conversions across the ms, sec, min, hour and day thresholds.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(SBaseUtil.toTimeUnitString(900L));
		System.out.println(SBaseUtil.toTimeUnitString(1000L));
		System.out.println(SBaseUtil.toTimeUnitString(9000L));
		System.out.println(SBaseUtil.toTimeUnitString(10000L));
		System.out.println(SBaseUtil.toTimeUnitString(59000L));
		System.out.println(SBaseUtil.toTimeUnitString(60000L));
		System.out.println(SBaseUtil.toTimeUnitString(600000L));
		System.out.println(SBaseUtil.toTimeUnitString(3540000L));
		System.out.println(SBaseUtil.toTimeUnitString(3600000L));
		System.out.println(SBaseUtil.toTimeUnitString(10800000L));
		System.out.println(SBaseUtil.toTimeUnitString(43200000L));
		System.out.println(SBaseUtil.toTimeUnitString(86400000L));
		System.out.println(SBaseUtil.toTimeUnitString(864000000L));
		System.out.println(SBaseUtil.toTimeUnitString(86400000000L));

		System.out.println(SBaseUtil.toTimeUnitString(3600000L));
		System.out.println(SBaseUtil.toTimeUnitString(3600000L));
	}
}
