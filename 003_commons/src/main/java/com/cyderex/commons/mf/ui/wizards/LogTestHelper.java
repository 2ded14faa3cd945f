/*
 * Test helpers for the platform log file: deleteLogFile clears it before a test, and checkLogFile
 * fails the test if anything was logged afterwards.
 */
package com.cyderex.commons.mf.ui.wizards;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.Platform;

public class LogTestHelper extends Assert {

	public static void deleteLogFile() throws IOException {
		File logFile = Platform.getLogFileLocation().toFile();
		if (logFile.exists()) {
			FileUtils.forceDelete(logFile);
		}
	}
	
	public static void checkLogFile() {
		File logFile = Platform.getLogFileLocation().toFile();
		if (logFile.exists()) {
			try {
				String logText = FileUtils.readFileToString(logFile, "UTF-8");
				// An existing log file fails the test, with the file's contents in the failure
				// message.
				fail("Expected no log file but got:\n" + logText);				
			} catch (IOException e) {
				fail("Expected no log file. Cannot read log file due to I/O exception: " + e.getMessage());
			}
		}
	}
}
