/*
 * Holds a log4j conversion pattern and reads the file appenders of a log4j properties file.
 * getAppenders maps the base name of each appender's log file to that appender's pattern. A caller
 * can look up the pattern for a log file by its name and call parse, which builds a new
 * Log4jParser for this pattern. SIMPLE_MESSAGE_APPENDER_PATTERN treats each line as message text.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.mf.Log4jParser.LogEvent;
import com.cyderex.commons.mf.Log4jParser.ParserBlockingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The conversion pattern of a log4j file appender, used to parse the log file it writes.
 */
public final class Log4jAppenderPattern {

	/**
	 * A key qualifies only when it has this prefix and FILE_SUFFIX at its end, for example
	 * "log4j.appender.R.File".
	 */
	private static final String APPENDER_PREFIX = "log4j.appender."; //$NON-NLS-1$
	private static final String FILE_SUFFIX = ".File"; //$NON-NLS-1$
	/**
	 * Added to the appender name to find its pattern, for example
	 * "log4j.appender.R.layout.ConversionPattern".
	 */
	private static final String PATTERN_SUFFIX = ".layout.ConversionPattern"; //$NON-NLS-1$

	/**
	 * Takes every line as (part of) a message.
	 */
	public static final Log4jAppenderPattern SIMPLE_MESSAGE_APPENDER_PATTERN = new Log4jAppenderPattern("%m%n"); //$NON-NLS-1$

	private final String conversionPattern;

	public Log4jAppenderPattern(String conversionPattern) {
		this.conversionPattern = conversionPattern;
	}

	public String getConversionPattern() {
		return conversionPattern;
	}

	/**
	 * Reads the file appenders of a log4j configuration (properties) file.
	 * 
	 * @return the pattern of each appender by the name of the file it writes
	 */
	public static Map<String, Log4jAppenderPattern> getAppenders(File log4jPropertiesFile) throws IOException {
		Properties properties = new Properties();
		// Try-with-resources closes the stream even when load throws; the IOException reaches the
		// caller.
		try (InputStream in = new FileInputStream(log4jPropertiesFile)) {
			properties.load(in);
		}
		Map<String, Log4jAppenderPattern> appenders = new HashMap<String, Log4jAppenderPattern>();
		// The order of stringPropertyNames is unspecified. If two appenders write files with the
		// same base name, which one is kept in the map is therefore unspecified.
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith(APPENDER_PREFIX) || !key.endsWith(FILE_SUFFIX)) {
				continue;
			}
			// Cuts off the prefix and suffix: "log4j.appender.R.File" gives "R".
			String appender = key.substring(APPENDER_PREFIX.length(), key.length() - FILE_SUFFIX.length());
			String pattern = properties.getProperty(APPENDER_PREFIX + appender + PATTERN_SUFFIX);
			// Surrounding blanks in the file value are trimmed, so a value of only spaces counts
			// as empty.
			String fileName = properties.getProperty(key).trim();
			// An appender without a conversion pattern, or with no file name, is skipped rather
			// than added with a null pattern.
			if (pattern != null && !fileName.isEmpty()) {
				// Only the base name is the key: "logs/app.log" is stored as "app.log".
				appenders.put(new File(fileName).getName(), new Log4jAppenderPattern(pattern));
			}
		}
		return appenders;
	}

	/**
	 * Parses a log file written with this pattern.
	 */
	public List<LogEvent> parse(File logFile, String encoding) throws ParserBlockingException {
		// Makes a new parser on each call, so separate parses share no parser state.
		return new Log4jParser(this).parse(logFile, encoding);
	}
}
