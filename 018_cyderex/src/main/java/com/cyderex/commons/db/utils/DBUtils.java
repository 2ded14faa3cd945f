/*
 * Runs SQL script files from the command line and writes the outcome as an XML document. main
 * turns key=value arguments into a map, optionally connects an EventSocketClient, attaches a log
 * file appender (and a RemoteAppender when a client exists), starts a Derby server for Derby URLs,
 * then connects through DriverManager and calls executeScriptFiles. executeScriptFiles reads each
 * file and hands it to execute, which splits it into statements on the configured delimiter.
 * Statement failures come back as DBException and CompositeException trees, which getAllExceptions
 * flattens and reportExceptions turns into DBError elements. Commit and rollback depend on the
 * autoCommit and onError settings.
 */
package com.cyderex.commons.db.utils;

import com.cyderex.commons.db.CompositeException;
import com.cyderex.commons.db.DBException;
import com.cyderex.commons.net.EventSocketClient;
import com.cyderex.commons.net.JobCanceledException;
import com.cyderex.commons.sql.SQLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.NullAppender;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Database utility for executing SQL scripts.
 *
 * Usage: java -classpath path com.cyderex.commons.db.utils.DBUtils
 *			driverClass=driver.class
 *			url=database.url.jdbc
 *			username=dbUser
 *			password=dbPassowrd
 *			onError=abort|continue|stop
 *			autoCommit=true|false
 *			statementSeparator=;|GO
 *			sqlScript="script1,script2..."
 *			[ encoding="encoding1,encoding2..." ]
 *			outputPath=outputResultPathAndFileName
 *			outputLogPath=outputLogPathAndFileName
 *			[ eventSocketPort=eventSocketPortNumber ]
 */
public final class DBUtils {

	/**
	 * Forwards each log4j event to the event socket, choosing the socket call from the event
	 * level.
	 */
	public static class RemoteAppender extends WriterAppender {
		private EventSocketClient socketClient;

		public RemoteAppender(EventSocketClient socketClient) {
			this.socketClient = socketClient;
			// The text is only the message plus a line separator, because the level travels as the
			// kind of socket message instead.
			this.setLayout(new PatternLayout("%m%n"));
		}

		public void append(LoggingEvent event) {
			String message = this.layout.format(event);
			if (event.getLevel().equals(Level.ERROR) || event.getLevel().equals(Level.FATAL)) {
				socketClient.sendErrorMessage(message);
				// When the layout does not render the throwable itself, each line of the stack
				// trace string form is sent as a separate error message.
				if (layout.ignoresThrowable()) {
					String[] s = event.getThrowableStrRep();
					if (s != null) {
						int len = s.length;
						for (int i = 0; i < len; i++) {
							socketClient.sendErrorMessage(s[i]);
						}
					}
				}
			} else if (event.getLevel().equals(Level.INFO)) {
				socketClient.sendInfoMessage(message);
			} else if (event.getLevel().equals(Level.WARN)) {
				socketClient.sendWarningMessage(message);
			} else {
				// Any level other than ERROR, FATAL, INFO or WARN (for example DEBUG) is sent as a
				// debug message.
				socketClient.sendDebugMessage(message);
			}
		}

	}

	private static final String LOG_SEPARATOR_LINE = StringUtils.repeat("=", 80);

	/**
	 * Only CONTINUE and ABORT are compared in the code, so STOP, a null value or any other value
	 * stops at the first failing statement without the rollback that ABORT triggers.
	 */
	public static final String CONTINUE = "continue";
	public static final String STOP = "stop";
	public static final String ABORT = "abort";

	private static final Log log = LogFactory.getLog(DBUtils.class);

	/**
	 * Maps java.sql.Types codes to their constant names; read only by getSQLTypeName.
	 */
	private static final Map SQL_TYPES;

	static {
		SQL_TYPES = new HashMap();
		// Gives the root logger an appender that discards every event, so log4j has an appender
		// even if the file appender in main is never added.
		Logger.getRootLogger().addAppender(new NullAppender());

		SQL_TYPES.put(new Integer(Types.ARRAY), "ARRAY");
		SQL_TYPES.put(new Integer(Types.BIGINT), "BIGINT");
		SQL_TYPES.put(new Integer(Types.BINARY), "BINARY");
		SQL_TYPES.put(new Integer(Types.BIT), "BIT");
		SQL_TYPES.put(new Integer(Types.BLOB), "BLOB");
		SQL_TYPES.put(new Integer(Types.BOOLEAN), "BOOLEAN");
		SQL_TYPES.put(new Integer(Types.CHAR), "CHAR");
		SQL_TYPES.put(new Integer(Types.CLOB), "CLOB");
		SQL_TYPES.put(new Integer(Types.DATALINK), "DATALINK");
		SQL_TYPES.put(new Integer(Types.DATE), "DATE");
		SQL_TYPES.put(new Integer(Types.DECIMAL), "DECIMAL");
		SQL_TYPES.put(new Integer(Types.DISTINCT), "DISTINCT");
		SQL_TYPES.put(new Integer(Types.DOUBLE), "DOUBLE");
		SQL_TYPES.put(new Integer(Types.FLOAT), "FLOAT");
		SQL_TYPES.put(new Integer(Types.INTEGER), "INTEGER");
		SQL_TYPES.put(new Integer(Types.JAVA_OBJECT), "JAVA_OBJECT");
		SQL_TYPES.put(new Integer(Types.LONGVARBINARY), "LONGVARBINARY");
		SQL_TYPES.put(new Integer(Types.LONGVARCHAR), "LONGVARCHAR");
		SQL_TYPES.put(new Integer(Types.NULL), "NULL");
		SQL_TYPES.put(new Integer(Types.NUMERIC), "NUMERIC");
		SQL_TYPES.put(new Integer(Types.OTHER), "OTHER");
		SQL_TYPES.put(new Integer(Types.REAL), "REAL");
		SQL_TYPES.put(new Integer(Types.REF), "REF");
		SQL_TYPES.put(new Integer(Types.SMALLINT), "SMALLINT");
		SQL_TYPES.put(new Integer(Types.STRUCT), "STRUCT");
		SQL_TYPES.put(new Integer(Types.TIME), "TIME");
		SQL_TYPES.put(new Integer(Types.TIMESTAMP), "TIMESTAMP");
		SQL_TYPES.put(new Integer(Types.TINYINT), "TINYINT");
		SQL_TYPES.put(new Integer(Types.VARBINARY), "VARBINARY");
		SQL_TYPES.put(new Integer(Types.VARCHAR), "VARCHAR");
	}

	private DBUtils() {
	}

	/**
	 * Looks the code up in SQL_TYPES, e.g. Types.VARCHAR (12) gives "VARCHAR", while a code not in
	 * the map, such as 9999, gives "UNKNOWN".
	 */
	public static final String getSQLTypeName(int sqlTypeId) {
		String name = (String) SQL_TYPES.get(new Integer(sqlTypeId));
		if (name != null) {
			return name;
		}
		return "UNKNOWN";
	}

	/**
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		long time = System.currentTimeMillis();

		//Initialize the parameters
		Map properties = new HashMap();
		// Splits each argument at its first '=', so "url=jdbc:x?a=b" gives key "url" and value
		// "jdbc:x?a=b"; arguments with no '=' or a leading '=' are ignored, and a repeated key
		// keeps its last value.
		for (int i = 0; i < args.length; i++) {
			int index = args[i].indexOf('=');
			if (index > 0) {
				properties.put(args[i].substring(0, index), args[i].substring(index + 1));
			}
		}

		// Create the socket client and connect to it if it is possible
		EventSocketClient eventSocketClient = null;
		try {
			// A missing or non-numeric port makes parseInt throw, which the catch below turns into
			// a warning, so the run continues without socket messages.
			int eventSocketPort = Integer.parseInt((String)properties.get("eventSocketPort"));
			if (eventSocketPort > 0) {
				eventSocketClient = new EventSocketClient(eventSocketPort);
				eventSocketClient.connect("localhost");
			}
		} catch (Throwable e) {
			log.warn("Could not create socket client");
		}

		// Set the log appender for the logger
		try {
			// The previous log file is removed, and the appender below opens it with append set to
			// false, so each run starts a fresh log.
			String outputLogPath = (String)properties.get("outputLogPath");
			try {
				File logFile = new File(outputLogPath);
				if (logFile.exists()) {
					logFile.delete();
				}
			} catch (Throwable e) {
				System.err.println("Unable to delete previous log file '" + outputLogPath + "'");
			}
			Layout logLayout = new PatternLayout("[%d{dd MMM yyyy HH:mm:ss}] %p %m%n");
			FileAppender appender = new FileAppender(logLayout, outputLogPath, false);
       		// Appenders go on the "com.cyderex.commons.db" logger, so loggers named under that
       		// package, including this class, write to the log file and the socket.
       		Logger logger = Logger.getLogger("com.cyderex.commons.db");
       		logger.addAppender(appender);
       		if (eventSocketClient != null) {
       			logger.addAppender(new RemoteAppender(eventSocketClient));
       		}
		} catch (IOException e) {
			System.err.println("Could not set logger");
			e.printStackTrace();
		}

		// Start the database
		try {
			// A failure to start the database is logged only at debug level, and the run still
			// tries to connect.
			startDatabase(properties);
		} catch (Exception e) {
			log.debug(e);
		}

        /* create document */
        Document outputDoc = DocumentHelper.createDocument();

        Connection conn = null;
        // splitPreserveAllTokens keeps empty tokens, so encodings stay aligned by position with
        // scripts: sqlScript "a.sql,b.sql" with encoding ",UTF-8" gives "" for a.sql (platform
        // default) and UTF-8 for b.sql; a missing property gives a null array.
        String[] sqlFiles = StringUtils.splitPreserveAllTokens((String)properties.get("sqlScript"), ",");
        String[] encodings = StringUtils.splitPreserveAllTokens((String)properties.get("encoding"), ",");
        try {
        	log.debug("Executing SQL script" + (ArrayUtils.getLength(sqlFiles) > 1 ? "s" : ""));
        	// Log the received options, with the password masked
        	log.info(LOG_SEPARATOR_LINE);
	        for (Iterator iter = properties.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				// Every option is logged except the password value, which is replaced by
				// asterisks.
				Object value = "password".equals(entry.getKey()) ? "********" : entry.getValue();
				log.info(entry.getKey() + "= '" + value + "'");
			}
	        log.info(LOG_SEPARATOR_LINE);

	        if (eventSocketClient != null) {
	        	eventSocketClient.sendTaskDone("Connecting to the Database...");
	        }
			log.info("Connecting to the Database...");
			// Loading and instantiating the driver class lets drivers that register themselves
			// during class initialization be found by DriverManager.
			Class.forName((String)properties.get("driverClass")).newInstance();
			String url = (String)properties.get("url");
			String username = (String)properties.get("username");
			String password = (String)properties.get("password");
			conn = DriverManager.getConnection(url, username, password);
			log.info("Database connection estabilished");
			log.info("transaction isolation: " + conn.getTransactionIsolation());

			// Auto-commit stays on unless the option is exactly "false"; a missing value keeps it
			// on.
			boolean autoCommit = !"false".equals(properties.get("autoCommit"));
			String delimiter = (String)properties.get("statementSeparator");
			String onError = (String)properties.get("onError");

			conn.setAutoCommit(autoCommit);

			executeScriptFiles(conn, autoCommit, sqlFiles, encodings, delimiter, false
					, onError, eventSocketClient);

			outputDoc.addElement("OperationSucceded");

			log.debug("SQL SCRIPT" + (sqlFiles.length > 1 ? "S" : "") + " SUCCESSFULLY EXECUTED");
		} catch (JobCanceledException e) {
			outputDoc.addElement("JobCanceled");
        } catch (Throwable e) {
			log.error("SQL SCRIPT" + (ArrayUtils.getLength(sqlFiles) > 1 ? "S" : "") + " EXECUTION FAILED");
        	Element dbError = outputDoc.addElement("DBError");
        	Element errMsg = dbError.addElement("ErrorMessage");
        	errMsg.setText(e.getMessage());

        	// With a single leaf exception its details go directly on DBError, next to the
        	// ErrorMessage added above; with several, each gets its own Failure child.
        	reportExceptions(e, dbError);
		} finally {
			// Runs on success, cancel and failure alike, so the connection is closed and an HSQLDB
			// database is shut down in every case.
			safeClose(conn);
			time = System.currentTimeMillis() - time;
			log.debug("Total time: " + time + " milliseconds");

			try {
				// eventSocketClient is null when no port was given; the resulting exception is
				// swallowed here.
				eventSocketClient.disconnect();
			} catch (Throwable e) {
			}
		}

		OutputStream outStream = null;
		File outputFile = new File((String)properties.get("outputPath"));
		try {
			outStream = new FileOutputStream(outputFile);
		
	        OutputFormat outFormat = new OutputFormat();
	        outFormat.setIndentSize(2);
	        outFormat.setNewlines(true);
	        outFormat.setTrimText(false);
	        outFormat.setPadText(false);
	        outFormat.setEncoding("UTF-8");
        
	        XMLWriter xmlWriter = new XMLWriter(outStream, outFormat);
	        // Characters above 127 are written as character references, so the UTF-8 output holds
	        // only ASCII text.
	        xmlWriter.setMaximumAllowedCharacter(127);
	        
			xmlWriter.write(outputDoc);
			xmlWriter.flush();
			xmlWriter.close();
		} catch (Throwable e) {
			log.error("Unable to serialize the result document", e);
			e.printStackTrace();
		}		
	}

	/**
	 * @param t
	 * @return the leaf exceptions found by unwrapping DBException and CompositeException
	 */
	private static List getAllExceptions(Throwable t) {
		// Recursively flattens the tree: a DBException whose cause is a CompositeException is
		// replaced by that composite's flattened members, each CompositeException contributes the
		// leaves of all its members, and anything else is kept as one leaf, so per-file composites
		// end up as a flat list of per-statement exceptions.
		List result = new ArrayList();
		if (t instanceof DBException) {
			if (t.getCause() instanceof CompositeException) {
				result.addAll(getAllExceptions(t.getCause()));
			} else {
				result.add(t);
			}
		} else if (t instanceof CompositeException) {
			for (Iterator iterator = ((CompositeException) t).getExceptions().iterator(); iterator.hasNext();) {
				Throwable cause = (Throwable) iterator.next();
				result.addAll(getAllExceptions(cause));
			}
		} else {
			result.add(t);
		}
		return result;
	}

	/**
	 * @param t
	 * @param element
	 */
	private static void reportExceptions(Throwable t, Element element) {
		final List exceptions = getAllExceptions(t);
		for (Iterator iterator = exceptions.iterator(); iterator.hasNext();) {
			Throwable exc = (Throwable) iterator.next();
			Element parent = element;
			// The size check runs for every leaf, so either all leaves get a Failure element or
			// the single leaf writes onto the given element.
			if (exceptions.size() > 1) {
				parent = element.addElement("Failure");
			}
			if (exc instanceof DBException) {
				DBException e = (DBException) exc;
				// statementIndex counts delimited statements from 0 within one script; exceptions
				// that are not DBException are marked with -1.
				parent.addAttribute("statementIndex", Integer.toString(e.getStatementIndex()));
				if (!StringUtils.isBlank(e.getScriptName())) {
					parent.addAttribute("name", e.getScriptName());
		        }	
	        	parent.addElement("Comment").setText(StringUtils.defaultString(e.getComment()));
	        	parent.addElement("Statement").setText(StringUtils.defaultString(e.getFailedStatement()));
				parent.addElement("ErrorMessage").setText(e.getMessage());
	        	parent.addElement("StackTrace").setText(ExceptionUtils.getFullStackTrace(e));
			} else {
				parent.addAttribute("statementIndex", "-1");
	        	parent.addElement("Comment").setText(exc.getClass().getName());
	        	parent.addElement("ErrorMessage").setText(exc.getMessage());
	        	parent.addElement("StackTrace").setText(ExceptionUtils.getFullStackTrace(exc));
			}
		}
	}

	public static final void executeScript(Connection conn, boolean autoCommit, String sqlScript, String delimiter, boolean rowDelimiter, String onError) throws DBException {
		executeScript(conn, autoCommit, sqlScript, delimiter, rowDelimiter, onError, null);
	}

	/**
	 * Runs an in-memory script on a new Statement and commits once at the end when autoCommit is
	 * false. Any throwable from execute is wrapped in a DBException, after a rollback only if
	 * onError is ABORT.
	 */
	public static final void executeScript(Connection conn, boolean autoCommit, String sqlScript, String delimiter, boolean rowDelimiter, String onError, EventSocketClient eventSocketClient) throws DBException {
		Statement stmt = null;
		List exceptions = null;
		try {
			stmt = conn.createStatement();
			exceptions = execute(stmt, sqlScript, delimiter, rowDelimiter, onError, eventSocketClient);
			if (!autoCommit) {
				conn.commit();
			}
		} catch (Throwable e) {
			if (!autoCommit && ABORT.equals(onError)) {
				safeRollback(conn);
			}
			throw new DBException("An error occurred executing the SQL script: ", e);
		} finally {
			safeClose(stmt);
		}
		// Reached only when execute returned, so exceptions is not null; with "continue" the
		// successful statements are committed before the collected failures are thrown.
		if (!exceptions.isEmpty()) {
			CompositeException e = new CompositeException("SQL script execution failed");
			for (Iterator i = exceptions.iterator(); i.hasNext();) {
				Throwable exc = (Throwable) i.next();
				e.add(exc);
				log.debug(exc);
			}
			throw new DBException(e);
		}
	}

	/**
	 * @param conn
	 * @param sqlFiles
	 * @param delimiter
	 * @param rowDelimiter
	 * @param onError
	 * @throws DBException 
	 */
	public static final void executeScriptFiles(Connection conn, boolean autoCommit
			, String[] sqlFiles, String[] encodings
			, String delimiter, boolean rowDelimiter, String onError, EventSocketClient eventSocketClient) throws DBException {
		Statement stmt = null;
		List exceptions = new ArrayList();
		File sqlFile = null;
		try {
			// One Statement serves every file; paths that do not exist or are not regular files,
			// and files that are blank, are skipped without an error.
			stmt = conn.createStatement();
			for (int i = 0; i < sqlFiles.length; i++) {
				sqlFile = new File(sqlFiles[i]);
				if (sqlFile.exists() && sqlFile.isFile()) {
					log.debug(LOG_SEPARATOR_LINE);
					log.debug("Executing SQL script file: " + sqlFile);
					String encoding = ((encodings != null) && (i < encodings.length) ? encodings[i] : "");
					// An empty encoding becomes null, which FileUtils treats as the platform
					// default encoding.
					encoding = StringUtils.defaultIfEmpty(encoding, null);

					String sqlScript = FileUtils.readFileToString(sqlFile, encoding);
					if (StringUtils.isNotBlank(sqlScript)) {
						List excs = execute(stmt, sqlScript, delimiter, rowDelimiter, onError, eventSocketClient);
						if (!excs.isEmpty()) {
							for (Iterator iterator = excs.iterator(); iterator.hasNext();) {
								Throwable t = (Throwable) iterator.next();
								if (t instanceof DBException) {
									((DBException)t).setScriptName(sqlFile.getAbsolutePath());
								}
							}
							exceptions.add(
									new CompositeException(
											"SQL script execution failed : " + sqlFile
											, excs));
						}
					}
				}
			}
			log.debug(LOG_SEPARATOR_LINE);
			// A single commit covers all files, so without auto-commit the whole run is one
			// transaction.
			if (!autoCommit) {
				conn.commit();
			}
		} catch (Throwable e) {
			// Rollback happens only with ABORT; with any other value the work done before the
			// failure is neither committed nor rolled back here.
			if (!autoCommit && ABORT.equals(onError)) {
				safeRollback(conn);
			}
			// DBException from execute is rethrown as is to keep its statement index, comment and
			// SQL, and JobCanceledException is rethrown so main can report a cancel; anything else
			// is wrapped with the current file name.
			if (e instanceof DBException) {
				throw (DBException) e;
			}
			if (e instanceof JobCanceledException) {
				throw (JobCanceledException) e;
			}
			throw new DBException("An error occurred executing the SQL script file: " + sqlFile, e);
		} finally {
			safeClose(stmt);
		}
		// One failing file is reported as a DBException around that file's CompositeException;
		// several are first grouped in another CompositeException.
		if (exceptions.size() > 1) {
			CompositeException e = new CompositeException("SQL script execution failed", exceptions);
			throw new DBException(e);
		} else if (exceptions.size() == 1) {
			throw new DBException((Throwable)exceptions.get(0));
		}
	}


	/**
	 * Builds statements line by line: each line is trimmed, lines starting with "--" are kept out
	 * of the SQL and remembered as the current comment, and other lines are appended after a
	 * space. With delimiter ";", lines "SELECT 1" and "FROM t;" give " SELECT 1 FROM t". Text
	 * after the last delimiter is never executed.
	 */
	private static final List execute(Statement stmt, String sqlScript, String delimiter, boolean rowDelimiter, String onError, EventSocketClient eventSocketClient) throws DBException, IOException, SQLException {
		List exceptions = new ArrayList();
		int statementIndex = 0;
		BufferedReader reader = null;
		String sqlComment = "";
		String sql = "";
		try {
			reader = new BufferedReader(new StringReader(sqlScript));
			String line;

			StringBuffer buffer = new StringBuffer();
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("--")) {
					sqlComment = line;
					if (eventSocketClient != null) {
						// Sends the comment text after the leading "--" as a progress message.
						eventSocketClient.sendTaskDone(sqlComment.trim().substring(2));
					}
					continue;
				}
				buffer.append(" ").append(line);
				// In row mode the delimiter must be a line of its own: lines "SELECT 1" and "GO"
				// build " SELECT 1 GO", and cutting the two delimiter characters leaves " SELECT 1
				// ".
				if((!rowDelimiter && buffer.toString().endsWith(delimiter))
					|| (rowDelimiter && line.equals(delimiter))) {
					sql = buffer.substring(0, buffer.length() - delimiter.length());
					try {
						log.debug("Executing statement: " + sql);
						stmt.execute(sql);
					} catch (SQLException e) {
						log.error("Could not execute statement: " + sql, e);
						//If it is set the "continue" on exception then continue to execute,
						//otherwise stop executing the script.
						if (!CONTINUE.equals(onError)) {
							// The rethrown SQLException reaches the outer catch, which wraps it in
							// a DBException carrying the statement index, comment and SQL.
							throw e;
						}
						DBException exc = new DBException(e);
						exc.setComment(sqlComment);
						exc.setFailedStatement(sql);
						exc.setStatementIndex(statementIndex);
						exceptions.add(exc);
					}
					// The index advances for failed statements too, so it matches the statement's
					// position in the script.
					statementIndex++;
					logWarning(stmt.getConnection());
					// Clears the buffer so the next statement starts empty.
					buffer.replace(0, buffer.length(), "");
				}
			}
		} catch (Throwable e) {
			// JobCanceledException passes through unwrapped so callers can tell a cancel from a
			// failure.
			if (e instanceof JobCanceledException) {
				throw (JobCanceledException) e;
			}
			DBException exc = new DBException(e);
			exc.setStatementIndex(statementIndex);
			exc.setComment(sqlComment);
			exc.setFailedStatement(sql);
			throw exc;
		} finally {
			IOUtils.closeQuietly(reader);
		}
		return exceptions;
	}

	/**
	 * Logs each warning in the connection's chain, then clears them so the next call reports only
	 * new warnings.
	 */
	public static void logWarning(Connection con) {
		try {
			SQLWarning warning = con.getWarnings();
			while (warning != null) {
				log.warn("SQL warning : " + warning);
				warning = warning.getNextWarning();
			}
			con.clearWarnings();
		} catch (SQLException e) {
			log.error("Unable to log connection warnings", e);
		}
	}

	public static final void safeRollback(Connection conn) {
		if(conn != null) {
			try {
				log.debug("Performing roolback...");
				log.warn("NOTE: The rollback affects the DDL instructions only if supported by the current database");
				conn.rollback();
				log.debug("Rollback successfully executed");
			} catch(Throwable t) {
				// Rollback failures are only logged, so the caller's original exception is still
				// the one thrown.
				log.error("En exception occurred performing roolback", t);
			}
		}
	}

	public static final void safeClose(ResultSet resultSet) {
		SQLUtils.closeQuietly(resultSet);
	}

	public static final void safeClose(Statement stmt) {
		SQLUtils.closeQuietly(stmt);
	}

	public static final void safeClose(Connection conn) {
		if(conn != null) {
			try {
				// For HSQLDB URLs a SHUTDOWN is issued and committed before closing; any failure
				// there is ignored so the close still runs.
				if (conn.getMetaData().getURL().startsWith("jdbc:hsqldb:")) {
		    		conn.createStatement().execute("SHUTDOWN");
		    		conn.commit();
		    	}
			} catch (Throwable t) {
			}
			SQLUtils.closeQuietly(conn);
		}
		// Logged even when conn is null.
		log.info("Database connection closed");
	}

	/**
	 * @param properties
	 */
	public static void startDatabase(Map properties) throws Exception {
		String url = (String)properties.get("url");
		if (url == null) {
			return;
		}

		// Only Derby URLs start a server; a null or other URL does nothing.
		if (DerbyUtils.isDerbyURL(url)) {
			  DerbyUtils.startDerbyServer(properties);
		}
	}

}
