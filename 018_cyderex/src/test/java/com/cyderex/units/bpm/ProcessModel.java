/*
 * Builds the BPM process model and its database setup from two string tables. writeModel turns
 * ENTITIES and ROLES into a model descriptor and a Hibernate mapping in which every entity is an
 * identity-compared HashMap subclass read through MapAccessor. writeHibernate writes a
 * configuration whose mapping element points at the file writeModel wrote, so both need the same
 * root. hbm2ddl then creates the prefixed tables, and query, sql and drop reach them over plain
 * JDBC; drop removes every table whose name starts with the prefix.
 */
package com.cyderex.units.bpm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.junit.rules.ExternalResource;

/**
 * The process entities of a BPM application: its model (_model.xml) and their Hibernate mapping are written from
 * ENTITIES and ROLES; QUERIES are the process manager's. The entities are maps, read and
 * written through Hibernate's map access; hbm2ddl makes fresh tables: t + entity, the n-n roles' join tables t + role
 * (columns a and b).
 */
public class ProcessModel {

	/** The process model's reader gives dom4j's default factory a shared prefix map: the class's tests give the others theirs back. */
	public static ExternalResource keepXPathNamespaces() {
		// Records the factory's namespace map before the tests and sets that map back afterwards,
		// replacing whatever map the process model's reader put in its place.
		return new ExternalResource() {
			private Map namespaces;

			@Override
			protected void before() {
				namespaces = DocumentFactory.getInstance().getXPathNamespaceURIs();
			}

			@Override
			protected void after() {
				DocumentFactory.getInstance().setXPathNamespaceURIs(namespaces);
			}
		};
	}

	/** An entity of the process model: its properties are its map entries (its "many" roles start empty); equal only to itself. */
	public static class E extends HashMap<String, Object> {
		/**
		 * Each role pair is checked on both ends (indices 0 and 3). Where this class is the end
		 * whose own card is n, an empty HashSet is put under that role's name. Process gets
		 * process2ProcessInstances, process2ActivityTypes and process2ParameterTypes this way, and
		 * ActivityInstance gets both of its self roles.
		 */
		public E() {
			for (String r : ROLES) {
				String[] a = r.split(" ");
				for (int side = 0; side < 6; side += 3) if (a[side].equals(getClass().getSimpleName()) && a[side + 2].equals("n")) put(a[side + 1], new HashSet<>());
			}
		}
		/**
		 * HashMap equality would compare entries; identity keeps entities with equal contents
		 * distinct in role sets.
		 */
		public boolean equals(Object o) { return this == o; } public int hashCode() { return System.identityHashCode(this); }
		/**
		 * Shows the class and identity hash instead of the entries, which may hold entities that
		 * point back to this one.
		 */
		public String toString() { return getClass().getSimpleName() + "@" + hashCode(); }
	}
	/**
	 * The simple names must match the names in ENTITIES and ROLES, which the constructor and
	 * writeModel use.
	 */
	public static class Process extends E { } public static class ProcessInstance extends E { }
	public static class ActivityType extends E { } public static class ActivityInstance extends E { }
	public static class SequenceFlow extends E { } public static class Group extends E { } public static class User extends E { }
	public static class Notification extends E { } public static class Module extends E { } public static class BAMLog extends E { } public static class ParameterType extends E { }

	/** Entity, then its attributes (the first is the key): # integer, @ timestamp, ? boolean, % float, else string. */
	static final String[] ENTITIES = {
		"Process processOid# processUUID processName processDefaultInstanceName processCode processVersion processDescription", "SequenceFlow sequenceFlowOid# sequenceFlowCondition "
			+ "sequenceFlowDefault? sequenceFlowSortNumber% sequenceFlowLabel", "Group groupOID# groupName", "User userOID# userName password email", "Notification notificationOid#",
		"ProcessInstance processInstanceOid# processInstanceStatus processInstanceName processInstanceSubProcessIndex# "
			+ "processInstanceActiveTimestamp@ processInstanceCompletedTimestamp@ processInstanceCancelledTimestamp@ processInstanceAbortedTimestamp@",
		"ActivityType activityTypeOid# activityTypeUUID activityTypeId activityTypeName activityTypeType activityTypeExecution "
			+ "activityTypeDefaultInstanceName activityTypeSortNumber% activityTypeCode activityTypeDescription", "Module moduleOID# moduleID moduleName", "ParameterType parameterTypeOid# parameterTypeName parameterTypeType",
		"ActivityInstance activityInstanceOid# activityInstanceStatus activityInstanceName activityInstanceContext activityInstanceEventId "
			+ "activityInstanceRollbackable? activityInstanceReadyTimestamp@ activityInstanceActiveTimestamp@ activityInstanceCompletedTimestamp@ "
			+ "activityInstanceLastTimestamp@ activityInstanceCancelledTimestamp@ activityInstanceAbortedTimestamp@",
		"BAMLog bamLogId# bamLogUuid bamLogStatus bamLogTimestamp@ bamLogProcessInstanceOid# bamLogFake?"};
	/** Role pairs: source, role, its card, target, inverse role, its card (the 1 side first; n-n pairs: the first role owns the join table). */
	static final String[] ROLES = {
		"ProcessInstance processInstance2Process 1 Process process2ProcessInstances n", "ActivityType activityType2Process 1 Process process2ActivityTypes n",
		"ActivityInstance activityInstance2ProcessInstance 1 ProcessInstance processInstance2ActivityInstances n",
		"ActivityInstance activityInstance2ActivityType 1 ActivityType activityType2ActivityInstances n",
		"ActivityInstance previousActivityInstance2NextActivityInstances n ActivityInstance nextActivityInstance2PreviousActivityInstances n",
		"SequenceFlow nextSequenceFlow2PreviousActivityType 1 ActivityType previousActivityType2NextSequenceFlows n",
		"SequenceFlow previousSequenceFlow2NextActivityType 1 ActivityType nextActivityType2PreviousSequenceFlows n",
		"ActivityType activityType2Groups n Group group2ActivityTypes n", "ActivityInstance activityInstance2Group 1 Group group2ActivityInstances n",
		"ActivityInstance activityInstance2User 1 User user2ActivityInstances n",
		"User User2Group n Group Group2User n", "User User2DefaultGroup 1 Group DefaultGroup2User n",
		"Notification notification2ActivityInstance 1 ActivityInstance activityInstance2Notifications n",
		"ActivityInstance activityInstance2CandidateUsers n User candidateUser2ActivityInstances n",
		"Group Group2DefaultModule 1 Module defaultModule2Groups n", "Group Group2Module n Module module2Groups n",
		"ParameterType parameterType2Process 1 Process process2ParameterTypes n"};

	/**
	 * The prefix ends in "$", so "from " + P + "Process" names the nested Process class in HQL.
	 */
	private static final String P = "from " + ProcessModel.class.getName() + "$";
	/** The queries of the process manager's descriptor over these entities. */
	static final String QUERIES = "<Process>" + P + "Process p where p.processUUID = :uuid</Process>"
		+ "<ActivityType>" + P + "ActivityType a where a.activityTypeUUID = :uuid</ActivityType>"
		+ "<ManagedProcessOids>select p.processOid " + P + "Process p where p.processUUID in (:uuids)</ManagedProcessOids>"
		+ "<ActivityInstancesByType>" + P + "ActivityInstance ai where ai.activityInstance2ProcessInstance.processInstanceOid = "
		+ ":processInstanceOid and ai.activityInstance2ActivityType.activityTypeType in (:types)</ActivityInstancesByType>"
		+ "<ProcessInstanceByActivityInstanceOid>select ai.activityInstance2ProcessInstance " + P + "ActivityInstance ai where "
		+ "ai.activityInstanceOid = :activityInstanceOid</ProcessInstanceByActivityInstanceOid>"
		+ "<UserActivityCount>select ai.activityInstance2User.userOID, ai.activityInstanceStatus, count(*) " + P + "ActivityInstance ai where "
		+ "ai.activityInstance2ProcessInstance.processInstance2Process.processOid in (:processOids) and ai.activityInstance2Group.groupOID in "
		+ "(:groupOids) group by ai.activityInstance2User.userOID, ai.activityInstanceStatus</UserActivityCount>";

	/** The model (_model.xml) of database db1 and its Hibernate mapping (model.hbm.xml), from ENTITIES and ROLES. */
	static void writeModel(File root, String t) throws Exception {
		// MapAccessor as the default access makes Hibernate read and write properties as map
		// entries of the E subclasses.
		StringBuilder model = new StringBuilder("<Model bpm='true'>"), hbm = new StringBuilder("<!DOCTYPE hibernate-mapping PUBLIC "
			+ "'-//Hibernate/Hibernate Mapping DTD 3.0//EN' 'http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd'>"
			+ "<hibernate-mapping default-lazy='false' default-access='org.hibernate.property.MapAccessor'>");
		// Each entity's open class element, kept until the roles add their mappings; the order of
		// classes in the file follows the HashMap.
		Map<String, StringBuilder> classes = new HashMap<>();
		for (String e : ENTITIES) {
			String[] a = e.split(" ");
			String cls = ProcessModel.class.getName() + "$" + a[0];
			model.append("<Entity id='").append(a[0]).append("' class='").append(cls).append("' database='db1'>");
			StringBuilder c = new StringBuilder("<class name='" + cls + "' table='" + t + a[0] + "'>");
			for (int i = 1; i < a.length; i++) {
				// The last character selects the type and is stripped when it is one of #@?%.
				// "sequenceFlowDefault?" becomes sequenceFlowDefault of type boolean, while
				// "processName" stays a string.
				char k = a[i].charAt(a[i].length() - 1);
				String n = "#@?%".indexOf(k) < 0 ? a[i] : a[i].substring(0, a[i].length() - 1);
				String type = k == '#' ? "integer" : k == '@' ? "timestamp" : k == '?' ? "boolean" : k == '%' ? "float" : "string";
				// The first attribute is the key, which is always mapped as an integer with the
				// increment generator.
				model.append(String.format("<Attribute id='%1$s' field='%1$s' type='%2$s'%3$s/>", n, type, i == 1 ? " key='true'" : ""));
				// A % attribute is float in the model but double in the mapping.
				c.append(i == 1 ? "<id name='" + n + "' type='integer'><generator class='increment'/></id>"
					: "<property name='" + n + "' type='" + (k == '%' ? "double" : type) + "'/>");
			}
			model.append("</Entity>");
			classes.put(a[0], c);
		}
		for (String r : ROLES) {
			String[] a = r.split(" ");
			for (int side = 0; side < 2; side++) {
				// Side 0 reads the pair left to right, and side 1 swaps the ends: src is a[3],
				// role a[4], card a[5], tgt a[0], inv a[1]. Each pair therefore yields two Role
				// elements, one per direction.
				String src = a[side * 3], role = a[side * 3 + 1], card = a[side * 3 + 2], tgt = a[3 - side * 3], inv = a[4 - side * 3];
				model.append(String.format("<Role id='%1$s' field='%1$s' source='%2$s' target='%3$s' inverse='%4$s' maxCard='%5$s'/>",
					role, src, tgt, inv, card.equals("n") ? "many" : "1"));
				String cls = ProcessModel.class.getName() + "$" + tgt;
				// A card of 1 gives a many-to-one whose column is named after the role. When both
				// cards are n, the sets share the join table t + the first role: "Group
				// Group2Module n Module module2Groups n" gives Group key a / element b and Module
				// the inverse set with key b / element a. Otherwise the n side is an inverse
				// one-to-many keyed on column a[1], the first role's column, which is why the 1
				// side must come first.
				classes.get(src).append(card.equals("1") ? "<many-to-one name='" + role + "' column='" + role + "' class='" + cls + "'/>"
					: a[5].equals("n") && a[2].equals("n") ? "<set name='" + role + "' table='" + t + a[1] + "'" + (side == 1 ? " inverse='true'" : "")
						+ "><key column='" + (side == 0 ? "a" : "b") + "'/><many-to-many column='" + (side == 0 ? "b" : "a") + "' class='" + cls + "'/></set>"
					: "<set name='" + role + "' inverse='true'><key column='" + a[1] + "'/><one-to-many class='" + cls + "'/></set>");
			}
		}
		// Classes are closed only here, after every role has been added.
		classes.values().forEach(c -> hbm.append(c).append("</class>"));
		write(root, "model.hbm.xml", hbm.append("</hibernate-mapping>").toString());
		write(root, "WEB-INF/descr/_model.xml", model.append("</Model>").toString());
	}

	/** The Hibernate configuration of database db1 (TEST_PG_*, fresh tables), with these further properties. */
	static void writeHibernate(File root, String properties) throws Exception {
		StringBuilder hb = new StringBuilder("<hibernate-configuration><session-factory>");
		// Each name is prefixed with "hibernate."; hbm2ddl.auto create builds the tables when the
		// session factory starts.
		for (String[] p : new String[][] {{"connection.url", System.getenv("TEST_PG_URL")}, {"connection.username", System.getenv("TEST_PG_USER")},
				{"connection.password", System.getenv("TEST_PG_PASSWORD")}, {"dialect", "org.hibernate.dialect.PostgreSQLDialect"}, {"hbm2ddl.auto", "create"}})
			hb.append("<property name='hibernate.").append(p[0]).append("'>").append(p[1]).append("</property>");
		// The extra properties text is inserted as it is, before the mapping element.
		write(root, "WEB-INF/descr/db1.hibernate.xml", hb + properties + "<mapping file='" + new File(root, "model.hbm.xml")
			+ "'/></session-factory></hibernate-configuration>");
	}

	/** The rows of the query's first column, as "[a, b]". */
	static String query(Connection db, String q) throws Exception {
		// Two rows "a" and "b" give "[a, b]", and no rows give "[]".
		List<String> rows = new ArrayList<>();
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(q)) {
			while (rs.next()) rows.add(rs.getString(1));
		}
		return rows.toString();
	}

	static void sql(Connection db, String... statements) throws Exception {
		try (Statement s = db.createStatement()) {
			// Statements run in order on one JDBC statement; the first failure stops the rest.
			for (String q : statements) s.execute(q);
		}
	}

	/** Drops the tables of prefix t and closes the connection. */
	static void drop(Connection db, String t) throws Exception {
		// PostgreSQL keeps unquoted names in lower case, hence the lowercased prefix. The "[a, b]"
		// text is split on brackets, commas and spaces, and the empty piece before the leading
		// bracket is skipped. CASCADE removes the foreign keys between the tables, so the drop
		// order doesn't matter.
		for (String table : query(db, "SELECT tablename FROM pg_tables WHERE tablename LIKE '" + t.toLowerCase() + "%'").split("[\\[\\], ]+"))
			if (!table.isEmpty()) sql(db, "DROP TABLE " + table + " CASCADE");
		// The connection is closed even when no table matched.
		db.close();
	}

	static void write(File root, String path, String text) throws Exception {
		File f = new File(root, path);
		// Parent directories are created as needed, and an existing file is overwritten.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
