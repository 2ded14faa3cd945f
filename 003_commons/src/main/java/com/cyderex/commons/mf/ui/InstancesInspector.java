/*
 * Finds the process id of a running JVM with the JDK's jps tool, then runs jmap against that
 * process to read instance counts per class or to write a heap dump. getPID reads a system
 * property that names a JDK bin folder and checks that the sibling jre\bin folder appears in the
 * PATH printed by "cmd /C path". It then scans jps output for exactly one matching process and
 * returns its pid together with the folder, which inspect and dumpHeap both take. Every command
 * goes through execProcess, which hands each output line to an ExecLineProcessor until the
 * callback returns true, the stream ends, or output stalls for ten seconds.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.startup.commons.Pair;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

class InstancesInspector {

	/**
	 * Callback that execProcess calls once per trimmed output line; an exception it throws leaves
	 * execProcess and ends the read.
	 */
	public interface ExecLineProcessor {
		/** Returns <code>true</code> to stop reading the process output. */
		boolean processLine(String line) throws Exception;
	}

	/**
	 * Runs the whole sequence: set the folder property, resolve the pid, take counts for an empty
	 * map, then write a heap dump; a failure in getPID is printed and leaves pid and folder null
	 * for the later calls.
	 */
	public static void mainXXXXXXXXXXXXX(String[] args) {
		try {
			System.setProperty("enableMFMemoryLeakChecker",
					"C:/Programmi/Java/jdk1.6/bin");
			Map<String, Integer> inspectionMap = new HashMap<String, Integer>();
			Pair<String, String> pair = null;
			try {
				pair = getPID();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String pid = pair != null ? pair.first : null;
			String jdkBinFolderPath = pair != null ? pair.second : null;
			inspect(inspectionMap, pid, jdkBinFolderPath);
			dumpHeap(new File(
					"C:\\Programmi\\MemoryAnalyzer\\TempDump\\MFHeapDumpEXP.hprof"),
					pid, jdkBinFolderPath);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns (pid, bin folder path), or null when the property is blank, the folder is not a
	 * directory, or jps.exe is absent; throws when jre\bin is not on the PATH, the Java version is
	 * below 6, or zero or several processes match.
	 */
	public static final Pair<String, String> getPID() throws Throwable {
		final String jdkBinFolderPath = System
				.getProperty("enableMFMemoryLeakChecker");
		if (StringUtils.isBlank(jdkBinFolderPath)) {
			return null;
		}
		File jdkBinFolder = new File(jdkBinFolderPath);
		if (!jdkBinFolder.isDirectory()) {
			return null;
		}
		// For a bin folder whose parent is D:\jdk this is "D:\jdk\jre\bin" with quotes; the quotes
		// are removed again before matching.
		final String jre_bin_path = "\""
				+ jdkBinFolder.getParentFile() + "\\jre\\bin"
				+ "\"";
		// One-element arrays let the anonymous callbacks write results back into this method's
		// scope.
		final boolean found[] = new boolean[1];
		// Each PATH output line is upper-cased and searched for the unquoted, upper-cased jre\bin
		// path, so the match ignores case; returning false reads all output.
		execProcess("cmd /C path", new ExecLineProcessor() {
			@Override
			public boolean processLine(String line) throws Exception {
				String s1 = line.toUpperCase();
				String s2 = jre_bin_path.toUpperCase();
				s2 = StringUtils.remove(s2, '"');
				if (s1.indexOf(s2) >= 0) {
					found[0] = true;
				}
				return false;
			}
		});
		if (!found[0]) {
			throw new RuntimeException("Append " + jre_bin_path
					+ " to path (edit system variables)");
		}
		File jpsFile = new File(jdkBinFolder, "jps.exe");
		if (!jpsFile.isFile()) {
			return null;
		}
		final String pids[] = new String[1];
		ExecLineProcessor jpsExecLineProcessor = new ExecLineProcessor() {
			@Override
			public boolean processLine(String line) throws Exception {
				// jps prints the pid first, so the text before the first space is the pid.
				for (String l : StringUtils.split(line, "\n\r")) {
					String pid = StringUtils.substringBefore(l, " ");
					l = l.toLowerCase();
					// A process matches only when its jps line contains the property name and
					// either com.cyderex or cyderex.exe. A second match throws.
					if ((l.indexOf("enableMFMemoryLeakChecker"
							.toLowerCase()) >= 0)
							&& (l.indexOf("com.cyderex") >= 0 || l
									.indexOf("cyderex.exe") >= 0)) {
						if (pids[0] != null) {
							throw new Exception(
									"Cannot find the current CydeRex pid (cardinality > 1)");
						}
						pids[0] = pid;
					}
				}
				return false;
			}
		};
		String javaVer = System.getProperty("java.specification.version");
		try {
			// "1.6" becomes 6, "1.8" becomes 8 and "11" stays 11.
			int javaVerInt = Integer.parseInt(javaVer.startsWith("1.") ? javaVer.substring(2) : javaVer);
			Assert.isTrue(javaVerInt >= 6);
		} catch (Throwable e) {
			throw new Exception("Invalid jdk " + javaVer + " (must be >= 1.6)");
		}
		// -v, -l and -m make jps print JVM arguments, the full main class or jar, and main
		// arguments, so the property name and package can appear in a line.
		execProcess("\"" + jpsFile.getAbsolutePath() + "\" -v -l -m ",
				jpsExecLineProcessor);
		String pid = pids[0];
		if (StringUtils.isBlank(pid)) {
			throw new Exception("Cannot find the current CydeRex pid");
		}
		return new Pair<String, String>(pid, jdkBinFolderPath);
	}

	/**
	 * Replaces values in the caller's map with instance counts from jmap -histo; only keys already
	 * present are updated. Returns silently when the folder or jmap.exe is missing and wraps any
	 * failure in a RuntimeException.
	 */
	public static final void inspect(final Map<String, Integer> inspectionMap,
			String pid, String jdkBinFolderPath) {
		File jdkBinFolder = new File(jdkBinFolderPath);
		if (!jdkBinFolder.isDirectory()) {
			return;
		}
		File jmapFile = new File(jdkBinFolder, "jmap.exe");
		if (!jmapFile.isFile()) {
			return;
		}
		final boolean dones[] = new boolean[1];
		ExecLineProcessor jmapExecLineProcessor = new ExecLineProcessor() {
			@Override
			public boolean processLine(String line) throws Exception {
				dones[0] = true;
				// A histogram row splits into rank, instance count, bytes and class name, e.g. "1:
				// 1200 48000 java.lang.String" records 1200 for java.lang.String; lines with
				// another token count are skipped.
				String tokens[] = StringUtils.split(line);
				if (tokens.length == 4) {
					int instances = Integer.parseInt(tokens[1]);
					String className = tokens[3];
					// Keys put with a null value count as pending; reading stops as soon as none
					// remain.
					if (inspectionMap.keySet().contains(className)) {
						inspectionMap.put(className, instances);
						// stop reading once every inspected class has a count
						for (Map.Entry<String, Integer> entry : inspectionMap
								.entrySet()) {
							if (entry.getValue() == null) {
								return false;
							}
						}
						return true;
					}
				}
				return false;
			}
		};
		busyGC();
		try {
			execProcess("\"" + jmapFile.getAbsolutePath() + "\" -histo " + pid,
					jmapExecLineProcessor);
			// dones is set by any line at all, so only a jmap run with no output reaches this
			// exception.
			if (!dones[0]) {
				throw new Exception("The VM does not support the attach mechanism");
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Two rounds let objects released by finalizers in the first round be collected in the second.
	 */
	private static void busyGC() {
		for (int i = 0; i < 2; i++) {
			System.gc();
			System.runFinalization();
		}
	}

	/**
	 * Writes a heap dump of pid to targetFile through jmap -dump:file, quoting the canonical path
	 * so spaces survive; with no callback the output is read and discarded. Missing tools and
	 * failures are handled as in inspect.
	 */
	public static final void dumpHeap(File targetFile, String pid,
			String jdkBinFolderPath) {
		File jdkBinFolder = new File(jdkBinFolderPath);
		if (!jdkBinFolder.isDirectory()) {
			return;
		}
		File jmapFile = new File(jdkBinFolder, "jmap.exe");
		if (!jmapFile.isFile()) {
			return;
		}
		busyGC();
		try {
			String targetFilePath = targetFile.getCanonicalPath();
			execProcess("\"" + jmapFile.getAbsolutePath() + "\" -dump:file=\""
					+ targetFilePath + "\" " + pid, null);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Bytes from the process's standard output are cast straight to char, so only single-byte text
	 * decodes as written; lines split on \n and are trimmed, which also drops a trailing \r.
	 */
	private static void execProcess(String command, ExecLineProcessor lineProcessor) throws Throwable {
		System.out.println("InstancesInspector.execProcess: "+command);
		Process p = Runtime.getRuntime().exec(command);
		InputStream is = p.getInputStream();
		long currentTime = System.currentTimeMillis();
		int i;
		String lastLine = null;
		StringBuffer buffer = new StringBuffer();
		while ((i = is.read()) != -1) {
			char ch = (char) i;
			if (ch == '\n') {
				lastLine = buffer.toString().trim();
				buffer = new StringBuffer();
				if (lineProcessor != null) {
					if (lineProcessor.processLine(lastLine)) {
						break;
					}
				}
			} else {
				buffer.append(ch);
			}
			// read() blocks until a byte arrives, so this check runs between bytes; the clock
			// restarts while more bytes are waiting, so only a quiet gap, not total run time,
			// reaches the ten-second limit.
			if (is.available() > 0) {
				currentTime = System.currentTimeMillis();
			} else {
				// gives up after 10 seconds without available output
				if (System.currentTimeMillis() > (currentTime + 10000)) {
					break;
				}
			}
		}
		// Text after the last newline, as left by a timeout, is delivered as a final line; its
		// return value no longer matters.
		if (buffer.length() > 0) {
			lastLine = buffer.toString().trim();
			buffer = new StringBuffer();
			if (lineProcessor != null) {
				lineProcessor.processLine(lastLine);
			}
		}
	}

}
