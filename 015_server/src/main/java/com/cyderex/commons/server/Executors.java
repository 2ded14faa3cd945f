/*
 * Runs shell scripts through Apache Commons Exec and blocks until they finish. Both public execute
 * methods lead into the private one, which waits on the result handler and rethrows any failure it
 * recorded. The classpath variant first copies the script to an executable temp file, runs it, and
 * removes the file afterwards. isLinux is a standalone check of the os.name property.
 */
package com.cyderex.commons.server;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;

public final class Executors {

	private Executors() {
	}

	public static DefaultExecuteResultHandler execute( //
			final File shellFile, //
			final Map<String, String> env, //
			final int... exitValues) //
					throws ExecuteException, IOException, InterruptedException {
		CommandLine cmdLine = new CommandLine(shellFile);
		return execute(cmdLine, env, exitValues);
	}

	public static DefaultExecuteResultHandler execute( //
			final String shellScript, //
			final Class<?> contextClass, //
			final Map<String, String> env, //
			final int... exitValues) //
					throws ExecuteException, IOException, InterruptedException {
		File tempFile = File.createTempFile("exec", ".sh");
		try {
			tempFile.deleteOnExit();
			// The resource is resolved relative to contextClass, and line endings are normalized
			// to LF so a script saved with CRLF still runs under a Unix shell.
			String content = Resources
					.asCharSource(Resources.getResource(contextClass, shellScript), Charsets.ISO_8859_1).read()
					.replaceAll("\r?\n", "\n");
			Files.write(content, tempFile, Charsets.UTF_8);
			tempFile.setExecutable(true);
			return execute(tempFile, env, exitValues);
		} finally {
			// This runs only after the script has ended, because the private execute waits for
			// completion; deleteOnExit above covers the case where this delete fails.
			tempFile.delete();
		}
	}

	private static DefaultExecuteResultHandler execute( //
			final CommandLine cmdLine, //
			final Map<String, String> env, //
			final int... exitValues) //
					throws ExecuteException, IOException, InterruptedException {
		final DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
		final DefaultExecutor executor = new DefaultExecutor();
		// With no exit values given, the executor keeps its default success code; otherwise only
		// the listed codes count as success, and any other code surfaces as the ExecuteException
		// thrown below.
		if (exitValues.length > 0) {
			executor.setExitValues(exitValues);
		}
		executor.execute(cmdLine, env, resultHandler);
		// This wait makes the asynchronous execute synchronous, so the handler's exception is
		// final when read.
		resultHandler.waitFor();
		final ExecuteException exc = resultHandler.getException();
		if (exc != null) {
			throw exc;
		}
		return resultHandler;
	}

	public static boolean isLinux() {
		final String osName = System.getProperty("os.name");
		return osName.startsWith("Linux") || osName.startsWith("LINUX");
	}
}
