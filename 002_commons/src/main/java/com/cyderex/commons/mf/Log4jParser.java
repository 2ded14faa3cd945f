/*
 * Parses a text log file line by line into LogEvent objects according to a log4j conversion
 * pattern. On the first parse call the pattern is split on '%' into an ordered list of converters.
 * Each line is then passed through them in turn: every converter consumes a prefix and hands the
 * rest to the next, and LogEvent.appendInfo stores each consumed value by converter type. A
 * ParserRuntimeException marks a line as a continuation of the previous event, while a
 * ParserBlockingException aborts the whole parse.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.ISO8601DateFormat;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.AssertionFailedException;

/**
 * Parses log files written with a log4j <code>PatternLayout</code>.
 * <p>
 * The conversion pattern is split on <code>%</code>; every part is handled by
 * a converter chosen by its first (conversion) character:
 * </p>
 * <ul>
 * <li><b>d</b>: timestamp, optionally followed by a date format enclosed
 * between braces (e.g. <code>%d{HH:mm:ss,SSS}</code>); ISO8601 is used when
 * no format is given or the format cannot be created. The "ABSOLUTE" and
 * "DATE" formats cannot be parsed.</li>
 * <li><b>p</b>: priority of the logging event.</li>
 * <li><b>t</b>: thread name.</li>
 * <li><b>c</b>: category; a precision specifier is not supported.</li>
 * <li><b>L</b>: line number.</li>
 * <li><b>m</b>: message; it must be the last converter.</li>
 * <li><b>n</b>: line separator; the pattern must end with <code>%n</code> or
 * <code>\n</code>.</li>
 * </ul>
 * Lines that cannot be parsed as a new event are appended to the previous one.
 */
public final class Log4jParser {

	// e.g. ConversionPattern "[%d] %-5p [%t] %c - %m%n"
	private final Log4jAppenderPattern appenderPattern;

	/**
	 * Links each supported converter to the character that follows '%' in the pattern;
	 * createConverter compares only the first character of each trimmed pattern part against
	 * these.
	 */
	private enum ConverterType {
		DATE('d'), PRIORITY('p'), THREAD_NAME('t'), CATEGORY('c'), LINE_NUMBER(
				'L'), MESSAGE('m'), NEW_LINE('n'),

		;
		public final char conversionCharacter;

		private ConverterType(char conversionCharacter) {
			this.conversionCharacter = conversionCharacter;
		}
	}

	/**
	 * Reserved model ids; their id strings are gathered into SPECIAL_MODEL_IDS when the class
	 * loads.
	 */
	public enum SpecialModelId {
		BLOB("_blob"), HTTP_CLIENT("_httpClient"), MODEL("_model"), QUARTZ(
				"_quartz"), LUCENE_INDEXER("_luceneIndexer"), SCRIPT_HELPER(
				"_scriptHelper"),

		ACCESS("_access"), AUTH("_auth"),

		I18N("_i18n");

		public final String id;

		private SpecialModelId(String id) {
			this.id = id;
		}
	}

	/**
	 * Tri-state initialization flag: null until the first parse call, TRUE after initialize
	 * succeeded, FALSE once it has thrown.
	 */
	private Boolean ready = null;
	/**
	 * Converters in pattern order; createLogEvent applies them in this order, each to the
	 * remainder left by the one before.
	 */
	private final List<Converter> converters = new ArrayList<Converter>();

	/**
	 * Date format of the last DATE converter in the pattern, or null when the pattern has none.
	 */
	private Format usedDateFormat = null;

	/**
	 * Read-only set of every SpecialModelId id string, filled once in the static block below.
	 */
	public static final Set<String> SPECIAL_MODEL_IDS;

	static {
		Set<String> temp = new HashSet<String>();
		for (SpecialModelId specialModelId : SpecialModelId.values()) {
			temp.add(specialModelId.id);
		}
		SPECIAL_MODEL_IDS = Collections.unmodifiableSet(temp);
	}

	/**
	 * Only valid after the first parse call, because the format is set during initialization;
	 * before that it throws.
	 */
	final Format getUsedDateFormat() {
		if (ready == null) {
			throw new RuntimeException("Parser not ready");
		}
		return usedDateFormat;
	}

	/**
	 * The pattern is only stored here; it is read and checked lazily by the first parse call.
	 */
	Log4jParser(Log4jAppenderPattern appenderPattern) {
		super();
		this.appenderPattern = appenderPattern;
		assert this.appenderPattern != null;
	}

	/**
	 * Builds the converter list from the conversion pattern; it returns true or throws, which
	 * parse relies on to set the ready flag.
	 */
	private boolean initialize() throws ParserBlockingException {
		final String conversionPattern = appenderPattern
				.getConversionPattern();
		if (StringUtils.isBlank(conversionPattern)) {
			throw new ParserBlockingException("Pattern cannot be empty");
		}
		// The end check runs on the raw pattern before splitting, so a pattern ending in "%m"
		// without a line separator is rejected outright.
		if (!conversionPattern.endsWith("%"
				+ ConverterType.NEW_LINE.conversionCharacter)
				&& !conversionPattern.endsWith("\n")) {
			throw new ParserBlockingException("Pattern must end with %n or \\n");
		}
		boolean messageConverterFound = false;
		// Splitting on '%' yields each converter letter followed by its literal text, e.g. "%d %p
		// %m%n" gives "d ", "p ", "m", "n".
		for (String singlePattern : StringUtils.split(conversionPattern, '%')) {
			singlePattern = singlePattern.trim();
			// Line-separator parts produce no converter; they are skipped so that the message
			// check below ignores them.
			if ((""
					+ ConverterType.NEW_LINE.conversionCharacter).equals(singlePattern)
					|| ("\n").equals(singlePattern)
					|| ("\r\n").equals(singlePattern)) {
				continue;
			}
			// The message converter takes the entire rest of the line, so any converter after it
			// would have no input.
			if (messageConverterFound) {
				throw new ParserBlockingException("The "
						+ ConverterType.MESSAGE
						+ " converter cannot be followed by another one");
			}
			final Converter converter = createConverter(singlePattern);
			if (converter == null) {
				throw new ParserBlockingException(
						"Cannot create pattern converter for " + singlePattern
								+ " ...");
			}
			this.converters.add(converter);
			if (converter.type == ConverterType.MESSAGE) {
				messageConverterFound = true;
			} else if (converter.type == ConverterType.DATE) {
				usedDateFormat = ((DateConverter) converter).df;
			}
		}
		return true;
	}

	public List<LogEvent> parse(File logFile, String encoding)
			throws ParserBlockingException {
		if (this.ready == null) {
			try {
				this.ready = Boolean.valueOf(initialize());
			} finally {
				// Turns a thrown initialize into FALSE, so later calls neither retry
				// initialization nor rethrow; they return an empty list.
				this.ready = Boolean.TRUE.equals(this.ready) ? this.ready
						: Boolean.FALSE;
			}
		}
		// Checked after initialization, so on the first call a bad pattern is reported even when
		// the file is missing.
		if (logFile == null || !logFile.isFile()) {
			throw new ParserBlockingException("Log file '" + logFile
					+ "' not found");
		}
		List<LogEvent> events = new ArrayList<LogEvent>();
		if (!Boolean.TRUE.equals(this.ready)) {
			return events;
		}

		int lineCnt = 0;
		LineIterator it = null;
		try {
			LogEvent lastEvent = null;
			try {
				it = FileUtils.lineIterator(logFile, encoding);
			} catch (IOException e1) {
				throw new ParserBlockingException("Cannot read log file", e1);
			}
			while (it.hasNext()) {
				String line = it.nextLine();
				lineCnt++;
				try {
					LogEvent event = null;
					try {
						// Event ids are 1-based file line numbers: an event starting on the 7th
						// line gets id 7.
						event = createLogEvent(line, lineCnt);
					} catch (ParserRuntimeException _e_) {
						// not a new event: the line continues the previous one
					}
					if (event == null) {
						// Lines before the first parsable event have no event to join and are
						// dropped.
						if (lastEvent != null) {
							lastEvent.appendLine(line);
						}
						continue;
					}
					events.add(event);
					lastEvent = event;
				} catch (Throwable e) {
					throw new ParserBlockingException("Parser error at line "
							+ lineCnt, e);
				}
			}
			return events;
		} finally {
			LineIterator.closeQuietly(it);
		}
	}

	@SuppressWarnings("unchecked")
	private LogEvent createLogEvent(String line, int counter)
			throws ParserBlockingException, ParserRuntimeException {
		// The line is narrowed step by step: each converter returns its value and the unconsumed
		// rest, which becomes the input of the next converter.
		LogEvent logEvent = new LogEvent(counter, line);
		UnmodifiablePair<Object, String> pair;
		for (Converter converter : this.converters) {
			pair = converter.process(line);
			logEvent.appendInfo(pair.first, converter);
			line = pair.second;
		}
		return logEvent;
	}

	/**
	 * Picks the converter class from the first character only; an unknown character or a blank
	 * part yields null, which initialize turns into a blocking error.
	 */
	private static final Converter createConverter(String pattern)
			throws ParserBlockingException {
		if (StringUtils.isBlank(pattern)) {
			return null;
		}
		final char c = pattern.charAt(0);
		if (ConverterType.DATE.conversionCharacter == c) {
			return new DateConverter(pattern);
		}
		if (ConverterType.PRIORITY.conversionCharacter == c) {
			return new PriorityConverter(pattern);
		}
		if (ConverterType.THREAD_NAME.conversionCharacter == c) {
			return new SeparatorConverter(ConverterType.THREAD_NAME, pattern);
		}
		if (ConverterType.CATEGORY.conversionCharacter == c) {
			return new CategoryConverter(pattern);
		}
		if (ConverterType.LINE_NUMBER.conversionCharacter == c) {
			return new LineNumberConverter(pattern);
		}
		if (ConverterType.MESSAGE.conversionCharacter == c) {
			return new MessageConverter(pattern);
		}
		return null;
	}

	/**
	 * Base converter: splits its input at the first occurrence of its separator into the consumed
	 * content and the remainder.
	 */
	private static abstract class Converter {
		public final ConverterType type;
		/**
		 * Starts empty; only SeparatorConverter sets a real separator, while DateConverter and
		 * MessageConverter override process and do not use it.
		 */
		private String separator = "";

		protected Converter(ConverterType type) {
			super();
			this.type = type;
			setSeparator("");
		}

		/** Returns unmodifiable {@code <content, remainingStr>}. */
		public UnmodifiablePair<Object, String> process(String str)
				throws ParserBlockingException, ParserRuntimeException {
			// An empty separator is a configuration fault rather than a bad line, so it raises the
			// blocking exception.
			if (StringUtils.isEmpty(this.separator)) {
				throw new ParserBlockingException("Missing separator");
			}
			// A blank remainder, for example a line that ends right after its date, also raises
			// the blocking exception and so stops the whole parse.
			if (StringUtils.isBlank(str)) {
				throw new ParserBlockingException(
						"Cannot process an empty string");
			}
			final int index = str.indexOf(this.separator);

			if (index < 0) {
				throw new ParserBlockingException("Separator not found\n"
						+ "separator='" + this.separator + "'\n" + "line='"
						+ str + "'");
			}
			// With thread separator "]" and input "main] com.Foo - hi", index is 4, content "main"
			// and remainder " com.Foo - hi"; content is not trimmed.
			final String content = index > 0 ? str.substring(0, index) : "";
			final String remainingStr = str.substring(index
					+ this.separator.length());
			return new UnmodifiablePair<Object, String>(content, remainingStr);
		}

		protected final void setSeparator(String separator) {
			this.separator = StringUtils.defaultString(separator);
		}

		protected final String getSeparator() {
			return StringUtils.defaultString(separator);
		}

		@Override
		public String toString() {
			return getClass().getName() + " type=" + this.type;
		}
	}

	/**
	 * Uses the literal pattern text after the conversion character as the separator; since parts
	 * were trimmed, "t] " becomes separator "]".
	 */
	private static class SeparatorConverter extends Converter {
		protected SeparatorConverter(ConverterType type, String pattern) {
			super(type);
			// A bare letter such as "p" has no literal text, so a single space is used as the
			// separator.
			if (pattern == null || pattern.length() <= 1) {
				setSeparator(" ");
				return;
			}
			setSeparator(pattern.substring(1));
		}
	}

	/**
	 * Parses a timestamp at the start of the line with a format derived from the "d{...}" pattern
	 * part.
	 */
	private static class DateConverter extends Converter {
		public final DateFormat df;

		public DateConverter(String dateFormatStr) {
			super(ConverterType.DATE);
			df = createDateFormat(dateFormatStr);
			assert df != null;
		}

		private static final DateFormat createDateFormat(String dateFormatStr) {
			try {
				if (StringUtils.isBlank(dateFormatStr)) {
					return new ISO8601DateFormat();
				}
				// Removes the leading "d{" and the final character, so "d{HH:mm:ss,SSS}" becomes
				// "HH:mm:ss,SSS"; a part too short for this throws and falls back to ISO8601.
				dateFormatStr = dateFormatStr.substring(2,
						dateFormatStr.length() - 1);
				return Log4jFastDateFormat.getInstance(dateFormatStr);
			} catch (Throwable e) {
				return new ISO8601DateFormat();
			}
		}

		@Deprecated
		private final UnmodifiablePair<Object, String> processOLD(String str)
				throws ParserBlockingException, ParserRuntimeException {
			String[] words = StringUtils.split(str);
			int cnt = 1;
			String remainingStr;
			while (cnt < words.length) {
				final StringBuffer sb = new StringBuffer();
				for (int i = 0; i < cnt; i++) {
					sb.append(words[i] + ' ');
				}
				final String s = sb.toString();
				final String dateAsString = s.trim();
				Date date = null;
				try {
					date = this.df.parse(dateAsString);
				} catch (Throwable e) {
					cnt++;
					continue;
				}
				remainingStr = str.substring(dateAsString.length());
				return new UnmodifiablePair<Object, String>(date, remainingStr);
			}
			throw new ParserRuntimeException(
					"Cannot parse to date using " + this.df
							+ " the following string " + str + " ...");
		}

		/**
		 * Splits the line on whitespace and tries to parse a prefix of whole words as the date.
		 */
		private final UnmodifiablePair<Object, String> processNew(String str)
				throws ParserBlockingException, ParserRuntimeException {
			final String[] words = StringUtils.split(str);
			UnmodifiablePair<Object, String> pair;
			if (!(this.df instanceof Log4jFastDateFormat)) {
				// For formats other than Log4jFastDateFormat it tries 1, 2, ... words and stops at
				// the first that parses; it never tries all words, so a line holding only a date
				// is not accepted.
				for (int cnt = 1; cnt < words.length; cnt++) {
					pair = internalProcess(this.df, words, cnt, str);
					if (pair != null) {
						return pair;
					}
				}
			} else {
				final Log4jFastDateFormat log4jFastDateFormat = (Log4jFastDateFormat) this.df;
				// The word count is known from the pattern: "HH:mm:ss,SSS" has no spaces, so
				// exactly one word is tried.
				final int cnt = log4jFastDateFormat.fNumberOfSpaces + 1;
				pair = internalProcess(this.df, words, cnt, str);
				if (pair != null) {
					return pair;
				}
			}
			throw new ParserRuntimeException(
					"Cannot parse to date using " + this.df
							+ " the following string " + str + " ...");
		}

		@Override
		public UnmodifiablePair<Object, String> process(String str)
				throws ParserBlockingException, ParserRuntimeException {
			final UnmodifiablePair<Object, String> pair = processNew(str);
			if ("2".equals("")) {
				final UnmodifiablePair<Object, String> pair2 = processOLD(str);
				if (!ObjectUtils.equals(pair, pair2)) {
					throw new AssertionFailedException("Error parsing " + str);
				}
			}
			return pair;
		}

		/**
		 * Joins the first cnt words with single spaces and parses them; it returns null on any
		 * failure, so callers can try another count.
		 */
		private static final UnmodifiablePair<Object, String> internalProcess(
				DateFormat df, String[] words, int cnt, String str) {
			Date date = null;
			// Also covers blank lines, where words is empty and any cnt of at least 1 is too many.
			if (words.length < cnt) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < cnt; i++) {
				sb.append(words[i]);
				if (i < cnt - 1) {
					sb.append(' ');
				}
			}
			final String dateAsString = sb.toString();
			try {
				date = df.parse(dateAsString);
			} catch (Throwable e) {
				return null;
			}
			// The remainder is cut by length, so it lines up with the line only when the line
			// starts with the date and its words are separated by single spaces. Spaces that
			// follow the date are dropped from the remainder.
			final String remainingStr = StringUtils.stripStart(
					str.substring(dateAsString.length()), null);
			return new UnmodifiablePair<Object, String>(date, remainingStr);
		}

		@Override
		public String toString() {
			return super.toString() + " df=" + this.df;
		}
	}

	/**
	 * Converts the text before the separator into a log4j Level.
	 */
	private static class PriorityConverter extends SeparatorConverter {
		public PriorityConverter(String pattern) {
			super(ConverterType.PRIORITY, pattern);
		}

		@Override
		public UnmodifiablePair<Object, String> process(String str)
				throws ParserBlockingException, ParserRuntimeException {
			final UnmodifiablePair<Object, String> pair = super.process(str);
			// Trimmed because padded layouts such as "%-5p" write "INFO " with trailing spaces.
			final String levelAsString = ((String) pair.first).trim();
			Level level = null;
			try {
				// Level.toLevel maps text it does not recognize to DEBUG.
				level = Level.toLevel(levelAsString);
			} catch (Throwable e) {
				// ignore
			}
			if (level == null) {
				throw new ParserRuntimeException("Cannot create level for '"
						+ (pair != null ? pair.first : null) + "'");
			}
			return new UnmodifiablePair<Object, String>(level, pair.second);
		}
	}

	/**
	 * Converts the text before the separator into an Integer; a non-numeric value makes the line a
	 * continuation.
	 */
	private static class LineNumberConverter extends SeparatorConverter {
		public LineNumberConverter(String pattern) {
			super(ConverterType.LINE_NUMBER, pattern);
		}

		@Override
		public UnmodifiablePair<Object, String> process(String str)
				throws ParserBlockingException, ParserRuntimeException {
			final UnmodifiablePair<Object, String> pair = super.process(str);
			Integer lineNumber = null;
			try {
				lineNumber = Integer.parseInt((String) pair.first);
			} catch (Throwable e) {
				// ignored
			}
			if (lineNumber == null) {
				throw new ParserRuntimeException(
						"Cannot create line number for '"
								+ (pair != null ? pair.first : null) + "'");
			}
			return new UnmodifiablePair<Object, String>(lineNumber, pair.second);
		}
	}

	/**
	 * Category converter that rejects patterns with a precision specifier at construction time.
	 */
	private static class CategoryConverter extends SeparatorConverter {
		public CategoryConverter(String pattern) throws ParserBlockingException {
			super(ConverterType.CATEGORY, pattern);
			String precisionSpecifier = null;
			try {
				precisionSpecifier = getSeparator();
				// Drops the separator's first and last characters: "{2}" leaves "2" and is
				// rejected, " -" leaves "" and is accepted, and a one-character separator throws
				// here and is accepted.
				precisionSpecifier = precisionSpecifier.substring(1,
						precisionSpecifier.length() - 1);
			} catch (Throwable e) {
				// ignored
				precisionSpecifier = null;
			}
			if (!StringUtils.isBlank(precisionSpecifier)) {
				throw new ParserBlockingException(
						"Unsupoported category converter type with precision specifier '"
								+ precisionSpecifier + "'");
			}
		}
	}

	/**
	 * Consumes the whole remaining line as the message and leaves an empty remainder.
	 */
	private static class MessageConverter extends SeparatorConverter {
		public MessageConverter(String pattern) {
			super(ConverterType.MESSAGE, pattern);
			setSeparator("");
		}

		@Override
		public UnmodifiablePair<Object, String> process(String str)
				throws ParserBlockingException, ParserRuntimeException {
			// Returns the input unchanged, including leading spaces; appendInfo trims it.
			return new UnmodifiablePair<Object, String>(str, "");
		}
	}

	/**
	 * Signals that a line is not the start of a new event; parse catches it and appends the line
	 * to the previous event.
	 */
	public static final class ParserRuntimeException extends Exception {

		private static final long serialVersionUID = 4501052979641475236L;

		private ParserRuntimeException(String message, Throwable cause) {
			super(message, cause);
		}

		private ParserRuntimeException(String message) {
			super(message);
		}
	}

	/**
	 * Signals that parsing cannot go on, because of the pattern, the file or an unexpected error
	 * at a line.
	 */
	public static final class ParserBlockingException extends Exception {

		private static final long serialVersionUID = -7160864883759985739L;

		private ParserBlockingException(String message, Throwable cause) {
			super(message, cause);
		}

		private ParserBlockingException(String message) {
			super(message);
		}

		public ParserBlockingException() {
			this("");
		}
	}

	/**
	 * One log event: the values of its first line, filled by appendInfo, plus the continuation
	 * lines added by appendLine.
	 */
	public static final class LogEvent {

		/**
		 * Width to which idAsString is zero-padded: id 42 gives "000042"; longer ids are not cut.
		 */
		public static final int ID_CHARS_LENGTH = 6;

		public final int id;
		public final String idAsString;

		private List<String> otherLines = new ArrayList<String>();
		/**
		 * Becomes true on the first getOtherLines call; after that appendLine fails its assertion.
		 */
		private boolean otherLinesFinalized = false;
		private Date timeStampDate;
		private long timeStamp;
		private String timeStampAsString = "";
		private Level level = Level.DEBUG;
		private String threadName;
		private String categoryName;
		private int lineNumber;
		private String masterMessage;
		private String sessionId;
		private String modelIdsAsString;
		private List<String> modelIds;
		private String message;
		private final String initLineValue;
		/**
		 * Created on the first appendLine, so single-line events keep only initLineValue.
		 */
		private StringBuilder originalTextBuffer;

		private LogEvent(int id, String line) {
			super();
			this.id = id;
			this.idAsString = StringUtils.leftPad(this.id + "", ID_CHARS_LENGTH,
					"0");
			this.initLineValue = StringUtils.defaultString(line);
		}

		public void appendLine(String line) {
			// Callers must finish appending before reading other lines or the full message, since
			// those calls finalize the list.
			Assert.isTrue(!otherLinesFinalized);
			if (this.originalTextBuffer == null) {
				this.originalTextBuffer = new StringBuilder(this.initLineValue);
			}
			this.otherLines.add(line);
			this.originalTextBuffer.append("\n" + StringUtils.defaultString(line));
		}

		public String getOriginalText() {
			if (this.originalTextBuffer == null) {
				return this.initLineValue;
			}
			return this.originalTextBuffer.toString();
		}

		/**
		 * On the first call it removes every blank continuation line, wherever it occurs, and then
		 * freezes the list.
		 */
		public List<String> getOtherLines() {
			if (!this.otherLinesFinalized) {
				for (ListIterator<String> it = this.otherLines
						.listIterator(this.otherLines.size()); it
						.hasPrevious();) {
					final String line = it.previous();
					if (StringUtils.isBlank(line)) {
						it.remove();
					}
				}
				otherLinesFinalized = true;
			}
			return Collections.unmodifiableList(otherLines);
		}

		/**
		 * Stores one converter value by its type; a wrong value type becomes a
		 * ParserRuntimeException, so the line is treated as a continuation.
		 */
		public void appendInfo(Object info, Converter converter)
				throws ParserBlockingException, ParserRuntimeException {
			final ConverterType type = converter != null ? converter.type
					: null;
			try {
				if (ConverterType.DATE == type) {
					timeStampDate = (Date) info;
					timeStamp = timeStampDate.getTime();
					// The string form is produced by formatting the parsed date again, not by
					// copying the source text.
					timeStampAsString = ((DateConverter) converter).df.format(timeStampDate);
					return;
				}
				if (ConverterType.PRIORITY == type) {
					level = (Level) info;
					return;
				}
				if (ConverterType.THREAD_NAME == type) {
					threadName = (String) info;
					return;
				}
				if (ConverterType.CATEGORY == type) {
					categoryName = (String) info;
					return;
				}
				if (ConverterType.LINE_NUMBER == type) {
					lineNumber = ((Integer) info).intValue();
					return;
				}
				if (ConverterType.MESSAGE == type) {
					// The cached full messages depend on the message, so they are cleared whenever
					// a new one is set.
					fullMessages.clear();
					final String s = ((String) info).trim();
					masterMessage = s;
					modelIds = new ArrayList<String>();
					// Only messages starting with '[' are split: "[s1][m1] saved" gives session
					// "s1", model ids ["m1"] and message "saved".
					if (s.startsWith("[")) {
						final MessageProcessor.Result result = MessageProcessor
								.process(s);
						sessionId = StringUtils.defaultString(result.sessionId);
						message = StringUtils.defaultString(result.message);
						if (result.modelIds != null) {
							modelIds.addAll(result.modelIds);
						}
					}
					else {
						sessionId = "";
						message = s;
					}
					// The model ids are copied into a read-only list, so getModelIds cannot be
					// used to change them.
					modelIds = Collections
							.unmodifiableList(new ArrayList<String>(modelIds));
					if (modelIds.isEmpty()) {
						modelIdsAsString = "";
					}
					else {
						// ["a", "b"] becomes "[a][b]", the same bracket form as in the message.
						modelIdsAsString = "["
								+ StringUtils.join(modelIds, "][") + "]";
					}
					return;
				}
			} catch (Throwable e) {
				throw new ParserRuntimeException("Cannot append info " + info
						+ " for type " + type, e);
			}
			// Reached only for a type without a branch above, such as a null converter.
			throw new ParserBlockingException("Invalid type " + type);
		}

		public Date getTimeStampDate() {
			return timeStampDate;
		}

		public long getTimeStamp() {
			return timeStamp;
		}

		public String getTimeStampAsString() {
			return timeStampAsString;
		}

		public Level getLevel() {
			return level;
		}

		public String getThreadName() {
			return StringUtils.defaultString(threadName);
		}

		public String getCategoryName() {
			return StringUtils.defaultString(categoryName);
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public String getSessionId() {
			return sessionId;
		}

		public List<String> getModelIds() {
			if (modelIds != null) {
				return Collections.unmodifiableList(modelIds);
			}
			return Collections.emptyList();
		}

		public String getModelIdsAsString() {
			return StringUtils.defaultString(modelIdsAsString);
		}

		public String getMessage() {
			return StringUtils.defaultString(message);
		}

		/**
		 * Full messages cached per indenter, with null and "" sharing one entry.
		 */
		private Map<String, String> fullMessages = new HashMap<String, String>();

		public String getFullMessage(String indenter) {
			final String k = StringUtils.defaultString(indenter);
			String fullMsg = fullMessages.get(k);
			if (fullMsg == null) {
				fullMsg = computeFullMessage(indenter);
				fullMessages.put(k, fullMsg);
			}
			return fullMsg;
		}

		/**
		 * With indenter "  ", message "hi" and other lines ["at x"], the result is "  hi\n  at x";
		 * calling getOtherLines finalizes the event.
		 */
		private String computeFullMessage(String indenter) {
			indenter = StringUtils.defaultString(indenter);
			final StringBuffer sb = new StringBuffer(
					indenter + getMessage());
			if (!getOtherLines().isEmpty()) {
				sb.append("\n" + indenter);
				sb.append(StringUtils.join(getOtherLines(), "\n" + indenter));
			}
			return sb.toString();
		}

		/**
		 * Uses the untrimmed-of-tokens master message, so session and model ids stay in the text;
		 * like toString, it finalizes the other lines.
		 */
		private String getMasterFullMessage() {
			final StringBuffer sb = new StringBuffer(this.masterMessage);
			if (!getOtherLines().isEmpty()) {
				sb.append("\n");
				sb.append(StringUtils.join(getOtherLines(), "\n"));
			}
			return sb.toString();
		}

		@Override
		public String toString() {
			return LogEvent.class.getSimpleName() + "[" + idAsString + "]:  "
					+ timeStamp + " % " + getLevel() + " % " + getThreadName()
					+ " % " + getCategoryName() + " % " + getLineNumber()
					+ " % " + getSessionId() + " % "
					+ StringUtils.join(getModelIds(), '|') + " % "
					+ getMasterFullMessage();
		}
	}

	/**
	 * Looks up the appender pattern by the log file's name, parses with it, and prints each event
	 * to standard output; errors are printed, not thrown.
	 */
	public static void test(File logConfigPropertiesFile, File logFile,
			String encoding) {
		Map<String, Log4jAppenderPattern> appenderPatternByFileName = null;
		try {
			appenderPatternByFileName = Log4jAppenderPattern
					.getAppenders(logConfigPropertiesFile);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		List<LogEvent> events = null;
		try {
			try {
				// A missing properties result or unknown file name is turned into a blocking
				// exception so that the fallback below handles it.
				Log4jAppenderPattern appenderPattern = appenderPatternByFileName != null ? appenderPatternByFileName
						.get(logFile.getName())
						: null;
				if (appenderPattern == null) {
					throw new ParserBlockingException(
							Log4jAppenderPattern.class.getName() + " not found");
				}
				events = appenderPattern.parse(logFile, encoding);
			} catch (ParserBlockingException e) {
				// On any blocking failure the file is parsed again with the simple message
				// pattern.
				events = Log4jAppenderPattern.SIMPLE_MESSAGE_APPENDER_PATTERN
						.parse(logFile, encoding);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (events != null) {
			for (LogEvent event : events) {
				System.out.println(event);
			}
		}
	}

	/**
	 * Splits a message of the form {@code [sessionId][modelId]... text} into
	 * its session id, model ids and remaining text.
	 */
	private static final class MessageProcessor {

		public static final class Result {
			public final List<String> modelIds = new ArrayList<String>();
			public String sessionId;
			public String message;
		}

		/**
		 * Reads leading bracket tokens: the first becomes the session id, later ones model ids,
		 * and the rest of the text becomes the message.
		 */
		public static Result process(String input) {
			final Result result = new Result();
			String str = input;
			// Caps the number of accepted tokens; reaching 5000 throws, which appendInfo turns
			// into a ParserRuntimeException.
			int loop = 5000;
			String token;
			UnmodifiablePair<String, String> pair;
			while (loop > 0) {
				pair = extractToken(str);
				token = pair.first;
				if (token == null) {
					break;
				}
				// A token containing a space ends the scan and stays in the message: "[s][a b] x"
				// gives session "s" and message "[a b] x".
				if (token.indexOf(' ') >= 0) {
					break;
				}
				str = pair.second;
				// An empty token "[]" still counts, setting the session id to "".
				if (result.sessionId == null) {
					result.sessionId = token;
				}
				else {
					result.modelIds.add(token);
				}
				loop--;
			}
			if (loop <= 0) {
				throw new RuntimeException(
						"Loop occurred processing the following input " + input);
			}
			result.message = str.trim();
			return result;
		}

		/**
		 * Returns the text inside a leading "[...]" and the text after it, or a null token with
		 * the input unchanged when there is none.
		 */
		private static UnmodifiablePair<String, String> extractToken(String str) {
			String token = null;
			final int endIndex = str.indexOf("]");
			if (str.startsWith("[") && endIndex >= 1) {
				token = str.substring(1, endIndex);
				// Suffixes are stripped only when a dot appears after the first character:
				// "m1.params" and "m1.link" both become "m1".
				if (token.indexOf('.') > 0) {
					token = StringUtils.removeEnd(token, ".params");
					token = StringUtils.removeEnd(token, ".link");
				}
				// The Math.min guard keeps substring in range when "]" is the last character,
				// which then leaves an empty remainder.
				str = str.substring(Math.min(str.length(), endIndex + 1));
			}
			return new UnmodifiablePair<String, String>(token, str);
		}
	}

	/**
	 * Cached {@link SimpleDateFormat} that only parses strings with the same
	 * number of spaces as its pattern.
	 */
	private static final class Log4jFastDateFormat extends SimpleDateFormat {
		private static final long serialVersionUID = 8479563498757801126L;
		private static final Map<String, Log4jFastDateFormat> cache = new HashMap<String, Log4jFastDateFormat>();
		/**
		 * Number of spaces in the pattern; DateConverter takes one more than this as the word
		 * count of the date.
		 */
		private final int fNumberOfSpaces;
		/**
		 * Set for the log4j ABSOLUTE and DATE pattern names; parseObject then always fails.
		 */
		private final boolean fUnsupported;
		private final String fPattern;

		protected Log4jFastDateFormat(String pattern, boolean unsupported) {
			super(pattern);
			fUnsupported = unsupported;
			fPattern = pattern;
			fNumberOfSpaces = countSpaces(pattern);
		}

		private static final int countSpaces(String pattern) {
			if (pattern == null) {
				return 0;
			}
			int cnt = 0;
			for (int i = 0, length = pattern.length(); i < length; i++) {
				if ((' ') == pattern.charAt(i)) {
					cnt++;
				}

			}
			return cnt;
		}

		public static final Log4jFastDateFormat getInstance(String pattern) {
			if (pattern == null) {
				throw new IllegalArgumentException(
						"The pattern must not be null");
			}
			boolean unsupported = false;
			// Matched case-insensitively against the log4j constants.
			if (org.apache.log4j.helpers.AbsoluteTimeDateFormat.ABS_TIME_DATE_FORMAT
					.equalsIgnoreCase(pattern)) {
				unsupported = true;
			} else if (org.apache.log4j.helpers.AbsoluteTimeDateFormat.DATE_AND_TIME_DATE_FORMAT
					.equalsIgnoreCase(pattern)) {
				unsupported = true;
			}
			// Instances are shared across all parsers by pattern text, so each pattern is compiled
			// once.
			Log4jFastDateFormat format = cache.get(pattern);
			if (format == null) {
				format = new Log4jFastDateFormat(pattern, unsupported);
				cache.put(pattern, format);
			}
			return format;
		}

		@Override
		public Object parseObject(String source) throws ParseException {
			if (fUnsupported) {

				throw new ParseException("Unsupported parser for pattern "
						+ fPattern, 0);
			}
			// Rejects input whose space count differs from the pattern's: with "HH:mm:ss,SSS" only
			// a string without spaces is parsed.
			final int spaces = countSpaces(source);
			if (spaces != fNumberOfSpaces) {
				throw new ParseException("Format.parseObject(String) failed", 0);
			}
			return super.parseObject(source);
		}
	} // Log4jFastDateFormat
}
