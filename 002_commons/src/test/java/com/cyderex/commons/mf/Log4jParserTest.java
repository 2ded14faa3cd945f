/*
 * Writes a one-line log in a pattern of date, level, thread and message, then checks the fields
 * parsed from it. The first bracketed part of the message, "[s1]", becomes the session id. The
 * next bracketed phrase stays in the message text.
 */
package com.cyderex.commons.mf;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log viewer's parser: a line written with the appender's pattern is split into its fields.
 */
public class Log4jParserTest {

	/**
	 * Gives each test a new folder that JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aLineIsSplitIntoItsFieldsAndItsMessageKeepsABracketedPhrase() throws Exception {
		File log = tmp.newFile("app.log");
		FileUtils.writeStringToFile(log, "2024-01-02 10:11:12 INFO main [s1][a phrase] hello\n", "UTF-8");
		List<Log4jParser.LogEvent> events = new Log4jAppenderPattern("%d{yyyy-MM-dd HH:mm:ss} %p %t %m%n").parse(log, "UTF-8");
		assertEquals(1, events.size());
		Log4jParser.LogEvent event = events.get(0);
		// The level text "INFO" is read as log4j's Level.INFO.
		assertEquals(Level.INFO, event.getLevel());
		assertEquals("main", event.getThreadName());
		assertEquals("s1", event.getSessionId());
		assertEquals("[a phrase] hello", event.getMessage());
	}
}
