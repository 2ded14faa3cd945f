/*
 * Gives each test its own PostgreSQL tables and a runtime manager built from descriptors written
 * into a temporary folder. setUp creates and seeds three tables under a unique prefix, writes the
 * Hibernate mapping and configuration, the model, the authentication query and the unit
 * descriptors, and only then starts DefaultRTXManager on that folder. Subclasses run units through
 * rtx and check the effects with count() and row() on the fixture's own JDBC connection. model()
 * and restart() swap the manager for one reading the current descriptors. tearDown stops the
 * manager before dropping the tables.
 */
package com.cyderex.units;

import static org.junit.Assume.assumeNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.DefaultRTXManager;

/**
 * The units of a generated application on PostgreSQL (TEST_PG_*): the runtime manager builds them from the descriptors
 * written here, Hibernate maps the entities below onto fresh tables with two products, a user and a group.
 */
public abstract class UnitsDatabaseFixture {

	/**
	 * Bean classes that model.hbm.xml maps onto the _p, _u and _g tables; their public fields let
	 * tests read values directly.
	 */
	public static class Product { public Integer oid; public String name, picture; public Double price;
		public Integer getOid() { return oid; } public void setOid(Integer v) { oid = v; }
		public String getName() { return name; } public void setName(String v) { name = v; }
		public Double getPrice() { return price; } public void setPrice(Double v) { price = v; }
		public String getPicture() { return picture; } public void setPicture(String v) { picture = v; } }
	public static class TUser { public Integer oid, groupOid; public String userName, password;
		public Integer getOid() { return oid; } public void setOid(Integer v) { oid = v; }
		public Integer getGroupOid() { return groupOid; } public void setGroupOid(Integer v) { groupOid = v; }
		public String getUserName() { return userName; } public void setUserName(String v) { userName = v; }
		public String getPassword() { return password; } public void setPassword(String v) { password = v; } }
	public static class TGroup { public Integer oid; public String module;
		public Integer getOid() { return oid; } public void setOid(Integer v) { oid = v; }
		public String getModule() { return module; } public void setModule(String v) { module = v; } }

	/**
	 * Holds every descriptor and the mapping file; JUnit deletes it after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The nanoTime in base 36 makes the table prefix different for each test instance, so runs
	 * sharing one database don't collide on table names.
	 */
	private final String t = "rtx_t" + Long.toString(System.nanoTime(), 36);
	/**
	 * The binary-name prefix of the nested classes above, used wherever descriptors and HQL name
	 * them.
	 */
	private final String p = UnitsDatabaseFixture.class.getName() + "$";
	protected Connection db;
	protected DefaultRTXManager rtx;

	@Before
	public void setUp() throws Exception {
		String url = System.getenv("TEST_PG_URL");
		// A missing URL skips the test instead of failing it; db then stays null, so tearDown
		// drops nothing.
		assumeNotNull(url);
		db = DriverManager.getConnection(url, System.getenv("TEST_PG_USER"), System.getenv("TEST_PG_PASSWORD"));
		// Oids are given explicitly: the products get 1 and 2, so the first Hibernate-created
		// product gets 3. User 9 belongs to group 5, whose module is sv1.
		sql("CREATE TABLE " + t + "_p (oid INTEGER PRIMARY KEY, name VARCHAR(50), price FLOAT8, picture VARCHAR(200))",
			"CREATE TABLE " + t + "_g (oid INTEGER PRIMARY KEY, module VARCHAR(50))",
			"CREATE TABLE " + t + "_u (oid INTEGER PRIMARY KEY, username VARCHAR(50), password VARCHAR(64), group_oid INTEGER)",
			"INSERT INTO " + t + "_p VALUES (1, 'pen', 2.5), (2, 'ink', 7)", "INSERT INTO " + t + "_g VALUES (5, 'sv1')",
			// SHA-256 of "secret"
			"INSERT INTO " + t + "_u VALUES (9, 'ann', '2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b', 5)");
		// Only Product ids are generated (increment); group and user oids must be assigned.
		// userName and groupOid map onto differently named columns.
		write("model.hbm.xml", "<!DOCTYPE hibernate-mapping PUBLIC '-//Hibernate/Hibernate Mapping DTD 3.0//EN' "
			+ "'http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd'><hibernate-mapping default-lazy='false'>"
			+ "<class name='" + p + "Product' table='" + t + "_p'><id name='oid' type='integer'><generator class='increment'/></id>"
			+ "<property name='name'/><property name='price' type='double'/><property name='picture'/></class>"
			+ "<class name='" + p + "TGroup' table='" + t + "_g'><id name='oid' type='integer'/><property name='module'/></class>"
			+ "<class name='" + p + "TUser' table='" + t + "_u'><id name='oid' type='integer'/><property name='userName' column='username'/>"
			+ "<property name='password'/><property name='groupOid' column='group_oid' type='integer'/></class></hibernate-mapping>");
		// The Hibernate configuration reaches the same database with the same environment
		// credentials, and points at the mapping file by its absolute path in the temporary
		// folder.
		write("WEB-INF/descr/db1.hibernate.xml", "<hibernate-configuration><session-factory>"
			+ "<property name='hibernate.connection.url'>" + url + "</property>"
			+ "<property name='hibernate.connection.username'>" + System.getenv("TEST_PG_USER") + "</property>"
			+ "<property name='hibernate.connection.password'>" + System.getenv("TEST_PG_PASSWORD") + "</property>"
			+ "<property name='hibernate.dialect'>org.hibernate.dialect.PostgreSQLDialect</property>"
			+ "<mapping file='" + new File(tmp.getRoot(), "model.hbm.xml") + "'/></session-factory></hibernate-configuration>");
		// The User entity's pwd attribute carries cryptAlgorithm SHA-256, so the login compares
		// digests with the stored column. The site view sv1 has home page1, which the login
		// forwards to.
		write("WEB-INF/descr/_model.xml", "<Model><Entity id='ent1' class='" + p + "Product' database='db1'>"
			+ "<Attribute id='oid' field='oid' type='integer' key='true'/><Attribute id='name' field='name' type='string'/>"
			+ "<Attribute id='price' field='price' type='float'/><Attribute id='picture' field='picture' type='blob'/></Entity>"
			+ "<Entity id='User' class='" + p + "TUser' database='db1'><Attribute id='userOid' field='oid' type='integer' key='true'/>"
			+ "<Attribute id='pwd' field='password' type='password' cryptAlgorithm='SHA-256'/></Entity>"
			+ "<SiteView id='sv1' home='page1' protected='true'/></Model>");
		// The column order (user oid, group oid, module, password) is what the login unit reads;
		// :username is bound from the login form.
		write("WEB-INF/descr/_auth.xml", "<Authentication><Database>db1</Database><Query>select u.oid, g.oid, g.module, u.password"
			+ " from " + p + "TUser u, " + p + "TGroup g where g.oid = u.groupOid and u.userName = :username</Query></Authentication>");
		// Template with two %s slots, the where clause and the input elements, shared by the data,
		// index and power index units.
		String query = "<Query entity='ent1'><HQL>select p.oid, p.name, p.price from " + p + "Product p %s order by p.oid</HQL>%s"
			+ "<Output id='oid' name='oid'/><Output id='name' name='name'/><Output id='price' name='price'/></Query>";
		unit("data", "content.rtx.db.DataUnitService", String.format(query, "where p.oid = :key",
			"<Input id='key' param='data.oid' type='integer'/>"));
		unit("index", "content.rtx.db.IndexUnitService", "<MaxResults>-1</MaxResults>" + String.format(query, "", ""));
		unit("pidx", "content.rtx.db.PowerIndexUnitService", String.format(query, "", "") + "<Results blockFactor='1' blockWindow='5'/>"
			+ "<SortAttributes><Attribute id='name' dynamic='true'>p.name</Attribute></SortAttributes>");
		// The class name ends by closing the quote of the class attribute, so unit() produces
		// "<Unit class='com.cyderex.units.operation.rtx.db.CreateUnitService' transaction='t1'>"
		// and adds a transaction attribute.
		unit("create", "operation.rtx.db.CreateUnitService' transaction='t1", "<Entity>ent1</Entity>"
			+ "<Field attribute='name' param='create.name' type='string'>name</Field><Field attribute='price' param='create.price' type='float'>price</Field>");
		// The key condition mod.key means the key is read from mod.key.oid, and only price is
		// rewritten.
		unit("modify", "operation.rtx.db.ModifyUnitService", "<Entity>ent1</Entity><FetchMode keyCondition='mod.key'>HQL</FetchMode>"
			+ "<ModifiedAttributes>price</ModifiedAttributes><ModifiedRoles/>");
		unit("delete", "operation.rtx.db.DeleteUnitService", "<Entity>ent1</Entity><FetchMode keyCondition='del.key'>HQL</FetchMode>");
		// The login unit has an empty body; it works from _auth.xml and the model.
		unit("login", "session.rtx.db.LoginUnitService", "");
		// Started after every descriptor is written; later descriptor changes take effect only
		// through restart().
		rtx = manager();
	}

	/**
	 * The loader lambda resolves descriptor paths under the temporary folder and gives null for a
	 * path that isn't a file.
	 */
	private DefaultRTXManager manager() throws Exception {
		return new DefaultRTXManager(new HashMap(), path -> {
			File f = new File(tmp.getRoot(), path);
			return f.isFile() ? new FileInputStream(f) : null;
		}, tmp.getRoot().getPath());
	}

	/** Replaces the text in the model descriptor and starts a new runtime manager on it. */
	protected void model(String text, String replacement) throws Exception {
		// String.replace changes every occurrence. If the text is absent the file is rewritten
		// unchanged, but the manager still restarts.
		File f = new File(tmp.getRoot(), "WEB-INF/descr/_model.xml");
		write("WEB-INF/descr/_model.xml", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace(text, replacement));
		restart();
	}

	/** Starts a new runtime manager on the descriptors. */
	protected void restart() throws Exception {
		// The old manager is stopped before the new one is built on the same descriptors and
		// database.
		rtx.stop();
		rtx = manager();
	}

	@After
	public void tearDown() throws Exception {
		// Both checks are needed because setUp can stop early, by the assumption or a failure,
		// before either field is set.
		if (rtx != null) rtx.stop();
		// The tables are dropped first, then the connection is closed.
		if (db != null) { sql("DROP TABLE " + t + "_p", "DROP TABLE " + t + "_g", "DROP TABLE " + t + "_u"); db.close(); }
	}

	/**
	 * Values are copied into a HashMap because callers pass immutable Map.of maps and units may
	 * write into their context; each call gets a fresh empty session. Units that are not operation
	 * units fail the cast.
	 */
	protected Object run(String unit, Map values) throws Exception {
		return ((RTXOperationUnitService) rtx.getService(unit)).execute(new HashMap(values), new HashMap());
	}

	/**
	 * With no name it counts every product; with names it counts the rows matching the first, and
	 * any further names are ignored.
	 */
	protected int count(String... name) throws Exception {
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT count(*) FROM " + t + "_p"
			+ (name.length == 0 ? "" : " WHERE name = '" + name[0] + "'"))) {
			// count(*) always returns exactly one row.
			rs.next();
			return rs.getInt(1);
		}
	}

	protected String row(int oid) throws Exception {
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT name, price FROM " + t + "_p WHERE oid = " + oid)) {
			// Gives "name price" with the price read as a double, so 4 reads "4.0"; gives null
			// when no row has that oid.
			return rs.next() ? rs.getString(1) + " " + rs.getDouble(2) : null;
		}
	}

	protected void unit(String id, String className, String body) throws Exception {
		// The class name is placed inside single quotes after com.cyderex.units., which is what
		// lets the create unit's name carry an extra attribute.
		write("WEB-INF/descr/" + id + ".xml", "<Unit class='com.cyderex.units." + className + "'>" + body + "</Unit>");
	}

	protected void write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		// Parent directories are created as needed, and an existing file is overwritten.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void sql(String... statements) throws Exception {
		try (Statement s = db.createStatement()) {
			// Statements run in order; a failing one throws and the rest are skipped.
			for (String q : statements) s.execute(q);
		}
	}
}
