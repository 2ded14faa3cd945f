/*
 * Runs the bundle's SQL.xml and MetaData.xml Ant scripts against live PostgreSQL and MariaDB
 * servers, and skips when the URL variable for a database is unset. connection builds a property
 * map that each test then reuses. runScript and runSQL write a script to a temporary file and run
 * SQL.xml. readMetaData fills in the remaining flags, starts an event socket server that records
 * task names, and runs MetaData.xml. Every map entry becomes an Ant user property, and each run's
 * result is read back from outputPath as a dom4j document; a key set by an earlier step stays
 * unless a later one replaces it.
 */
package com.cyderex.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyderex.commons.db.metadata.MySQLMetaDataProvider;
import com.cyderex.commons.db.metadata.PostgreSQLMetaDataProvider;
import com.cyderex.commons.db.utils.DBUtils;
import com.cyderex.commons.net.EventSocketServer;

/**
 * Runs the commons.db Ant scripts as the IDE does: SQL.xml makes a schema with DBUtils, MetaData.xml reads it back with
 * MetaDataRetriever, both in their own JVM and reporting over the event socket. The databases come from the
 * TEST_PG_* and TEST_MARIADB_* environment variables.
 */
public class DatabaseToolsTest {

	/**
	 * This is a relative path, so it resolves against the working directory. The tests therefore
	 * need a working directory that holds bundles/.
	 */
	private static final File BUNDLE = new File("bundles/com.cyderex.commons.db");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void postgreSQLSchemaIsMadeAndReadBack() throws Exception {
		Map<String, String> props = connection("PG", "org.postgresql.Driver");
		// SERIAL makes PostgreSQL create the sequence cx_item_id_seq, which the Sequence assertion
		// below looks for.
		runScript(props, "id SERIAL PRIMARY KEY", "continue", null);
		props.put("metaDataProviderClass", PostgreSQLMetaDataProvider.class.getName());
		// Limits the read to the public schema, where the script's unqualified CREATE statements
		// put the tables.
		props.put("schemaRegex", "public");
		Document doc = readMetaData(props);
		// Each XPath selects by table and column name, so the order in which the output lists them
		// does not matter.
		assertEquals("true", doc.valueOf("//Table[@name='cx_item']/Column[@name='id']/@primaryKey"));
		assertEquals("cx_item_id_seq", doc.valueOf("//Sequence[@name='cx_item_id_seq']/@name"));
		assertEquals("order_id", doc.valueOf("//Table[@name='cx_item']/Index[@name='cx_item_order']/IndexColumn/@name"));
	}

	@Test
	public void mariaDBSchemaIsMadeAndReadBack() throws Exception {
		Map<String, String> props = connection("MARIADB", "org.mariadb.jdbc.Driver");
		runScript(props, "id INTEGER AUTO_INCREMENT PRIMARY KEY", "continue", null);
		props.put("metaDataProviderClass", MySQLMetaDataProvider.class.getName());
		Document doc = readMetaData(props);
		assertEquals("true", doc.valueOf("//Table[@name='cx_item']/Column[@name='id']/@autoIncrement"));
		// price was created as DECIMAL(10,2). label counts as indexed because of the
		// cx_order_label index in the shared script.
		assertEquals("decimal", doc.valueOf("//Table[@name='cx_item']/Column[@name='price']/@webMLType"));
		assertEquals("true", doc.valueOf("//Table[@name='cx_order']/Column[@name='label']/@indexed"));
	}

	@Test
	public void mariaDBMetaDataIsReadFromTheURLsDatabaseOnlyWithItsForeignKeys() throws Exception {
		Map<String, String> props = connection("MARIADB", "org.mariadb.jdbc.Driver");
		// The foreign key clause of i26_line spans two lines. Statements end at the ';' separator,
		// not at line breaks, so the two lines run as one CREATE.
		runSQL(props, List.of("DROP TABLE IF EXISTS i26_line;", "DROP TABLE IF EXISTS i26_head;",
				"CREATE TABLE i26_head (id INTEGER PRIMARY KEY);",
				"CREATE TABLE i26_line (id INTEGER PRIMARY KEY, head_id INTEGER,", "FOREIGN KEY (head_id) REFERENCES i26_head(id));"),
				"abort");
		props.put("metaDataProviderClass", MySQLMetaDataProvider.class.getName());
		props.put("includeForeignKeys", "true");
		// mysql.db: a table of another database on the server
		props.put("tableRegex", "i26_.*|db");
		Document doc = readMetaData(props);
		// The tables come out in name order. The count of two shows that the regex's db
		// alternative picked up no table.
		assertEquals("i26_head i26_line", doc.valueOf("//Table[1]/@name") + " " + doc.valueOf("//Table[2]/@name"));
		assertEquals(2, doc.selectNodes("//Table").size());
		assertEquals("i26_head", doc.valueOf("//Table[@name='i26_line']/ForeignKey[@localColumnName='head_id']/@foreignTableName"));
	}

	@Test
	public void mariaDBPartialRefreshOfATableLoadsTheFarEndOfItsBridgeTable() throws Exception {
		Map<String, String> props = connection("MARIADB", "org.mariadb.jdbc.Driver");
		// i61_ab bridges i61_a and i61_b through two foreign keys, one to each table.
		runSQL(props, List.of("DROP TABLE IF EXISTS i61_ab;", "DROP TABLE IF EXISTS i61_a;", "DROP TABLE IF EXISTS i61_b;",
				"CREATE TABLE i61_a (id INTEGER PRIMARY KEY);", "CREATE TABLE i61_b (id INTEGER PRIMARY KEY);",
				"CREATE TABLE i61_ab (a_id INTEGER, b_id INTEGER, PRIMARY KEY (a_id, b_id),",
				"FOREIGN KEY (a_id) REFERENCES i61_a(id), FOREIGN KEY (b_id) REFERENCES i61_b(id));"), "abort");
		props.put("metaDataProviderClass", MySQLMetaDataProvider.class.getName());
		props.put("includeForeignKeys", "true");
		props.put("partialRefresh", "true");
		// Only i61_a is refreshed. A primary key flag on i61_b shows that the far end of the
		// bridge was loaded as well.
		props.put("tablesToRefresh", "i61_a");
		props.put("tableRegex", "i61_.*");
		Document doc = readMetaData(props);
		assertEquals("true", doc.valueOf("//Table[@name='i61_b']/Column[@name='id']/@primaryKey"));
	}

	@Test
	public void withoutAScriptDBUtilsWritesADBError() throws Exception {
		Map<String, String> props = connection("PG", "org.postgresql.Driver");
		File result = new File(tmp.getRoot(), "result.xml");
		// DBUtils is called in this JVM without any sqlScript argument. Its error document then
		// gives statement index -1.
		DBUtils.main(new String[] { "driverClass=org.postgresql.Driver", "url=" + props.get("url"), "username=" + props.get("username"),
				"password=" + props.get("password"), "eventSocketPort=-1", "outputPath=" + result, "outputLogPath=" + result + ".log" });
		assertEquals("-1", new SAXReader().read(result).valueOf("/DBError/@statementIndex"));
	}

	@Test
	public void aFailingStatementIsReportedWithItsIndexAndTheRestRuns() throws Exception {
		Map<String, String> props = connection("PG", "org.postgresql.Driver");
		// Statements are counted from zero: the two DROPs, then the cx_order CREATE, then the
		// inserted SELECT at index 3. The comment line before the SELECT is reported with it.
		Document result = runScript(props, "id SERIAL PRIMARY KEY", "continue", "SELECT * FROM cx_missing;");
		assertEquals("DBError", result.getRootElement().getName());
		assertEquals("3", result.valueOf("/DBError/@statementIndex"));
		assertEquals("-- Failing", result.valueOf("/DBError/Comment"));
		// The log lies beside the output, at outputPath with .log appended.
		assertTrue(new String(Files.readAllBytes(new File(props.get("outputPath") + ".log").toPath()), StandardCharsets.UTF_8)
				.contains("Could not execute statement"));
	}

	@Test
	public void aCancelDuringTheScriptIsReportedAsJobCanceled() throws Exception {
		Map<String, String> props = connection("PG", "org.postgresql.Driver");
		// the job's side of the event socket: it cancels once the script has begun
		final ServerSocket jobSide = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread canceler = new Thread() {
			@Override
			public void run() {
				try (Socket socket = jobSide.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					for (String line; (line = in.readLine()) != null;) {
						// The comment line -- Started arrives as an event line starting with '
						// Started|'. One Canceled reply is written for each such line, and reading
						// goes on until the job closes its end.
						if (line.startsWith(" Started|")) {
							socket.getOutputStream().write("Canceled\n".getBytes(StandardCharsets.UTF_8));
							socket.getOutputStream().flush();
						}
					}
				} catch (IOException e) {
				}
			}
		};
		canceler.start();
		try {
			props.put("eventSocketPort", Integer.toString(jobSide.getLocalPort()));
			// pg_sleep(1) keeps the script running long enough for the reply to arrive. The run
			// then ends with a JobCanceled document rather than a result.
			Document result = runSQL(props, List.of("-- Started", "SELECT pg_sleep(1);", "-- Ended", "SELECT 1;"), "abort");
			assertEquals("JobCanceled", result.getRootElement().getName());
		} finally {
			// Closing the server socket also unblocks accept when the job never connected.
			jobSide.close();
		}
	}

	/**
	 * Reads TEST_<db>_URL, _USER and _PASSWORD. assumeNotNull marks the test as skipped when the
	 * URL is missing. The driver jar is found through the code source of the driver class already
	 * on the test class path, and is passed to the scripts as a folder plus a file name.
	 */
	private Map<String, String> connection(String db, String driverClass) throws Exception {
		String url = System.getenv("TEST_" + db + "_URL");
		assumeNotNull(url);
		Map<String, String> props = new HashMap<>();
		File driverJar = new File(Class.forName(driverClass).getProtectionDomain().getCodeSource().getLocation().toURI());
		props.put("driverDir", driverJar.getParent());
		props.put("driverFiles", driverJar.getName());
		props.put("driverClass", driverClass);
		props.put("url", url);
		props.put("username", System.getenv("TEST_" + db + "_USER"));
		props.put("password", System.getenv("TEST_" + db + "_PASSWORD"));
		// the classes of the tools: the test's class path, less Hibernate's old slf4j-api, whose missing binding stops
		// MariaDB's driver
		props.put("metaDataProviderClasspath", System.getProperty("java.class.path").replaceAll("[^:]*slf4j[^:]*", ""));
		return props;
	}

	/**
	 * Builds the shared cx_order/cx_item schema, with idColumn as the first column of cx_item, and
	 * runs it through runSQL. When failing is given, it goes in as the fourth statement, under its
	 * own comment line.
	 */
	private Document runScript(Map<String, String> props, String idColumn, String onError, String failing) throws Exception {
		List<String> lines = new ArrayList<>(List.of("-- Dropping", "DROP TABLE IF EXISTS cx_item;", "DROP TABLE IF EXISTS cx_order;",
				"-- Creating", "CREATE TABLE cx_order (id INTEGER NOT NULL PRIMARY KEY, label VARCHAR(40));",
				"CREATE TABLE cx_item (" + idColumn + ", order_id INTEGER REFERENCES cx_order(id),", "price DECIMAL(10,2));",
				"CREATE INDEX cx_item_order ON cx_item(order_id);", "CREATE INDEX cx_order_label ON cx_order(label);"));
		if (failing != null) {
			// Position 5 falls just after the cx_order CREATE, so the failing statement runs
			// before cx_item is created.
			lines.add(5, "-- Failing");
			lines.add(6, failing);
		}
		return runSQL(props, lines, onError);
	}

	/**
	 * Files.write with a list of lines writes UTF-8, which matches the encoding property.
	 * eventSocketPort is only defaulted, so a port the caller set, as the cancel test does, is
	 * kept. outputPath is always SQL.xml in the temporary root, so each run overwrites the last.
	 */
	private Document runSQL(Map<String, String> props, List<String> lines, String onError) throws Exception {
		File script = tmp.newFile();
		Files.write(script.toPath(), lines);
		props.put("sqlScript", script.getAbsolutePath());
		props.put("encoding", "UTF-8");
		props.put("autoCommit", "true");
		props.put("statementSeparator", ";");
		props.put("onError", onError);
		props.putIfAbsent("eventSocketPort", "-1");
		props.put("outputPath", new File(tmp.getRoot(), "SQL.xml").getAbsolutePath());
		return runAnt("SQL.xml", props);
	}

	private Document readMetaData(Map<String, String> props) throws Exception {
		// every property RefreshDatabaseJob sets
		for (String key : new String[] { "includeTables", "includeViews", "includePrimaryKeys", "readIndexes" }) {
			props.put(key, "true");
		}
		// These are only defaulted, so a flag a test set beforehand, such as includeForeignKeys or
		// partialRefresh, stays as set.
		for (String key : new String[] { "includeSynonyms", "includeForeignKeys", "partialRefresh", "retrieveAllNames" }) {
			props.putIfAbsent(key, "false");
		}
		for (String key : new String[] { "schemaRegex", "readProcedures", "processColumnsUsingSelect", "tablesToRefresh" }) {
			props.putIfAbsent(key, "");
		}
		// Selects the cx_ tables of the shared schema unless the test set its own pattern.
		props.putIfAbsent("tableRegex", "cx_.*");
		props.put("outputPath", new File(tmp.getRoot(), "DB.xml").getAbsolutePath());
		// beginTask adds each task name the script reports over the socket to this synchronized
		// list.
		final List<String> tasks = Collections.synchronizedList(new ArrayList<String>());
		EventSocketServer server = new EventSocketServer() {
			@Override
			public void beginTask(String taskName, int totalWork) {
				tasks.add(taskName);
			}
		};
		// The server is started before the Ant run so that its port can be passed to the script.
		server.start();
		try {
			props.put("eventSocketPort", Integer.toString(server.getPort()));
			Document doc = runAnt("MetaData.xml", props);
			assertEquals("DBMetaData", doc.getRootElement().getName());
			// The script must have reported at least the Main and Tables tasks. On failure, the
			// message lists the tasks that were seen.
			assertTrue(tasks.toString(), tasks.contains("Main") && tasks.contains("Tables"));
			return doc;
		} finally {
			// Runs even when the Ant run or an assertion fails, so the server socket never
			// outlives the test.
			server.stopServerSocket();
		}
	}

	/**
	 * Runs the default target of the named script in this JVM. Each props entry becomes an Ant
	 * user property, which property definitions inside the build file cannot override. The result
	 * document is then read from outputPath.
	 */
	private static Document runAnt(String scriptName, Map<String, String> props) throws Exception {
		File script = new File(BUNDLE, scriptName);
		Project project = new Project();
		project.init();
		for (Map.Entry<String, String> prop : props.entrySet()) {
			project.setUserProperty(prop.getKey(), prop.getValue());
		}
		// ant.file is set before parsing, as the Ant launcher does, so the script can refer to its
		// own location.
		project.setUserProperty("ant.file", script.getAbsolutePath());
		ProjectHelper.getProjectHelper().parse(project, script);
		project.executeTarget(project.getDefaultTarget());
		return new SAXReader().read(new File(props.get("outputPath")));
	}
}
