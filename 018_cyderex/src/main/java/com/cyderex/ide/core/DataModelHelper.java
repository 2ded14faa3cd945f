/*
 * Static helpers over the IDE's web project model, reading mostly XML attributes of model elements
 * through XPath. Mapping queries climb from an attribute, role, generalization or join column to
 * its entity or relationship through getMappingOwner. They fall back from the element's own db
 * attribute to the owner's, and then to the database. Metadata queries look up tables, columns and
 * sequences in the database's metadata, which exists only after a refresh. Hierarchy queries build
 * on getAncestorEntitiesAndSelf, so inherited keys and relationships come root first. Derivation
 * helpers strip the kind prefix that derivation queries carry.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Data model questions of the IDE: attribute types, derivation, volatility, the database an element
 * is mapped to (schema, table, column) and its refreshed metadata, entity hierarchies and
 * relationship roles. The generator answers the same questions on the plain XML in
 * {@code generator.helpers.DataModelUtils}; the answers here follow it.
 */
public final class DataModelHelper {

	/**
	 * The predefined attribute types.
	 */
	public enum AttributeType {
		STRING("string"), TEXT("text"), PASSWORD("password"), INTEGER("integer"), FLOAT("float"),
		DECIMAL("decimal"), DATE("date"), TIME("time"), TIMESTAMP("timestamp"), BOOLEAN("boolean"),
		URL("url"), BLOB("blob");

		private final String name;

		private AttributeType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * The names of the predefined attribute types, in {@link AttributeType} order.
	 */
	public static final String[] ATTR_TYPES;

	static {
		// Filled from values(), so adding an AttributeType constant adds its name here at the same
		// position.
		AttributeType[] types = AttributeType.values();
		ATTR_TYPES = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			ATTR_TYPES[i] = types[i].getName();
		}
	}

	/**
	 * Where a BLOB attribute keeps its content.
	 */
	public static final String[] BLOB_STORAGE_TYPES = new String[] { "file", "database" };

	/**
	 * The types whose values are formatted by a locale pattern.
	 */
	private static final String[] LOCALE_PATTERN_TYPES = new String[] { "boolean", "date", "decimal", "float",
			"integer", "time", "timestamp" };

	/**
	 * The generators of key values (the db:idGenerator attribute of a key attribute).
	 */
	public enum IDGenerator {
		ASSIGNED("assigned", "Assigned"), INCREMENT("increment", "Increment"), SEQUENCE("sequence", "Sequence");

		public final String value;

		public final String label;

		private IDGenerator(String value, String label) {
			this.value = value;
			this.label = label;
		}
	}

	/**
	 * The kinds of derivation. A derivation query is stored with the prefix of its kind in front,
	 * so the wizard of the kind is chosen again when the query is edited.
	 */
	public enum DERIVATION_QUERY_PREFIX {
		DERIVED_ENTITY("derivedEntity::"), MANUALLY("manually::"), CONSTANT_ATTRIBUTE("constant::"),
		SIMPLE_IMPORTED_ATTRIBUTE("simpleImported::"), IMPORTED_ATTRIBUTE("imported::"),
		CALCULATED_ATTRIBUTE("calculated::"), IMPORTED_RELATIONSHIP("importedRelationship::"),
		NEW_RELATIONSHIP("newRelationship::");

		public final String prefixStringMatch;

		private DERIVATION_QUERY_PREFIX(String prefixStringMatch) {
			this.prefixStringMatch = prefixStringMatch;
		}
	}

	private DataModelHelper() {
	}

	public static String[] getAttributeTypesSupportingLocalePattern() {
		// Returns a copy, so changes made by the caller do not reach the private array.
		return LOCALE_PATTERN_TYPES.clone();
	}

	/**
	 * The derivation query without the prefix of its kind.
	 */
	public static String removeQueryPrefix(String query) {
		if (query == null) {
			return null;
		}
		for (DERIVATION_QUERY_PREFIX prefix : DERIVATION_QUERY_PREFIX.values()) {
			// Prefixes are checked in enum order, and only the first match is removed. Example:
			// "calculated::a+b" gives "a+b", while a query with no known prefix comes back
			// unchanged.
			if (query.startsWith(prefix.prefixStringMatch)) {
				return query.substring(prefix.prefixStringMatch.length());
			}
		}
		return query;
	}

	/**
	 * An entity is derived when it has a derivation query or is a database view, an attribute when
	 * it has a derivation query or its own table, a relationship (and its roles) when a role has a
	 * derivation query or it is a view.
	 */
	public static boolean isDerived(IMFElement element) {
		if (element instanceof IEntity) {
			// "true" is compared exactly, so "TRUE" or a missing attribute means not a view. For
			// an attribute, any db:table value other than "" makes it derived.
			return ((IEntity) element).isDerived() || "true".equals(element.valueOf("@db:isView"));
		} else if (element instanceof IAttribute) {
			return ((IAttribute) element).isDerived() || !"".equals(element.valueOf("@db:table"));
		} else if (element instanceof IRelationship) {
			return ((IRelationship) element).isDerived() || "true".equals(element.valueOf("@db:isView"));
		} else if (element instanceof IRelationshipRole) {
			// A role answers from its parent element, so it is derived exactly when that parent
			// is.
			return isDerived(element.getParentElement());
		}
		return false;
	}

	/**
	 * Only attributes whose derivation query is a simple import.
	 */
	public static boolean isSimpleDerived(IMFElement element) {
		// A plain prefix test on the raw derivation query. Other derivation kinds, and elements
		// that are not attributes, give false.
		return element instanceof IAttribute
				&& element.valueOf("@derivationQuery").startsWith(
						DERIVATION_QUERY_PREFIX.SIMPLE_IMPORTED_ATTRIBUTE.prefixStringMatch);
	}

	/**
	 * The attribute a simple imported attribute imports, following chains of imports (the last
	 * step of the query path names the attribute); any other attribute gives itself.
	 */
	public static IAttribute getImportedAttribute(IAttribute attribute) {
		IAttribute current = attribute;
		Set<IAttribute> seen = new LinkedHashSet<IAttribute>();
		// seen stops the walk on a cycle. If A imports B and B imports A, starting at A moves to
		// B, then back to A, where seen.add fails; A is returned.
		while (current != null && isSimpleDerived(current) && seen.add(current)) {
			// Example: "simpleImported::Entity1.role1.attr5" gives the path "Entity1.role1.attr5"
			// and the id "attr5". "simpleImported::max(role1.attr5)" is first cut to
			// "role1.attr5".
			String path = removeQueryPrefix(current.valueOf("@derivationQuery")).trim();
			if (path.indexOf('(') != -1) {
				path = StringUtils.substringBetween(path, "(", ")");
			}
			String id = path.indexOf('.') != -1 ? StringUtils.substringAfterLast(path, ".") : path;
			IMFElement imported = current.getElementById(id);
			// An id that resolves to nothing, or to something that is not an attribute, ends the
			// walk at the last attribute reached. A non-null argument therefore never yields null.
			if (!(imported instanceof IAttribute)) {
				break;
			}
			current = (IAttribute) imported;
		}
		return current;
	}

	/**
	 * Entities with duration "volatile" live in the session, not in the database; their
	 * attributes, and the relationships that touch them, are volatile too.
	 */
	public static boolean isVolatile(IMFElement element) {
		if (element instanceof IEntity) {
			// Only the exact value "volatile" counts; a missing duration gives false.
			return "volatile".equals(element.valueOf("@duration"));
		} else if (element instanceof IAttribute) {
			return isVolatile(element.getParentElement());
		} else if (element instanceof IRelationship) {
			IRelationship rel = (IRelationship) element;
			// A relationship is volatile if either end is. Roles and attributes ask their parent,
			// so both roles always share the relationship's answer.
			return isVolatile(rel.getSourceEntity()) || isVolatile(rel.getTargetEntity());
		} else if (element instanceof IRelationshipRole) {
			return isVolatile(element.getParentElement());
		}
		return false;
	}

	public static IEntity getSourceEntity(IRelationshipRole role) {
		return role != null ? role.getSourceEntity() : null;
	}

	public static IEntity getTargetEntity(IRelationshipRole role) {
		return role != null ? role.getTargetEntity() : null;
	}

	public static IRelationshipRole getInverseRole(IRelationshipRole role) {
		if (role == null) {
			return null;
		}
		// Any role that is not an IRelationshipRole1 is treated as the second role, and
		// getRelationshipRole1 is asked for instead.
		return role instanceof IRelationshipRole1 ? role.getRelationshipRole2() : role.getRelationshipRole1();
	}

	/**
	 * The generalization chain, root first: if C extends B and B extends A, [A, B, C]. A cycle
	 * stops the walk.
	 */
	public static List<IEntity> getAncestorEntitiesAndSelf(IEntity entity) {
		List<IEntity> hierarchy = new ArrayList<IEntity>();
		// Each step inserts at index 0, so the list ends root first. contains stops the walk at an
		// entity already present: for a cycle A→B→A, starting at A gives [B, A]. A null entity
		// gives an empty list.
		for (IEntity current = entity; current != null && !hierarchy.contains(current);) {
			hierarchy.add(0, current);
			IGeneralization gen = current.getGeneralization();
			current = gen != null ? gen.getSuperEntity() : null;
		}
		return hierarchy;
	}

	/**
	 * The entity and all the entities below it, parents before children.
	 */
	public static List<IEntity> getSubEntitiesAndSelf(IEntity entity) {
		List<IEntity> result = new ArrayList<IEntity>();
		if (entity != null) {
			result.add(entity);
			// Breadth-first: the list doubles as the queue and grows while it is walked, and
			// contains drops duplicates and cycles. Example: A with subs B and C, and B with sub
			// D, gives [A, B, C, D].
			for (int i = 0; i < result.size(); i++) {
				for (IGeneralization gen : result.get(i).getIncomingGeneralizationList()) {
					IEntity sub = gen.getSourceEntity();
					if (sub != null && !result.contains(sub)) {
						result.add(sub);
					}
				}
			}
		}
		return result;
	}

	/**
	 * The key attributes of the root of the entity's hierarchy, sorted by id: every sub-entity has
	 * the keys of its root.
	 */
	public static List<IAttribute> getKeyAttributes(IEntity entity) {
		List<IAttribute> keys = new ArrayList<IAttribute>();
		if (entity == null) {
			return keys;
		}
		// For a non-null entity the ancestor list is never empty, so get(0) is the root. Key flags
		// on sub-entities' own attributes are ignored.
		for (IAttribute attr : getAncestorEntitiesAndSelf(entity).get(0).getAttributeList()) {
			if ("true".equals(attr.valueOf("@key"))) {
				keys.add(attr);
			}
		}
		// Ids are compared as strings, so "att10" sorts before "att2".
		Collections.sort(keys, new Comparator<IAttribute>() {
			public int compare(IAttribute a1, IAttribute a2) {
				return a1.valueOf("@id").compareTo(a2.valueOf("@id"));
			}
		});
		return keys;
	}

	/**
	 * The relationships leaving the entity or one of its ancestors.
	 */
	public static List<IRelationship> getAllOutgoingRelationships(IEntity entity) {
		List<IRelationship> rels = new ArrayList<IRelationship>();
		for (IEntity e : getAncestorEntitiesAndSelf(entity)) {
			// Ancestors come first, so inherited relationships come before the entity's own. A
			// null entity gives an empty list because its ancestor list is empty.
			rels.addAll(e.getOutgoingRelationshipList());
		}
		return rels;
	}

	/**
	 * The relationships reaching the entity or one of its ancestors.
	 */
	public static List<IRelationship> getAllIncomingRelationships(IEntity entity) {
		List<IRelationship> rels = new ArrayList<IRelationship>();
		for (IEntity e : getAncestorEntitiesAndSelf(entity)) {
			rels.addAll(e.getIncomingRelationshipList());
		}
		return rels;
	}

	/**
	 * The roles that start at the entity: role 1 of the relationships leaving it, role 2 of those
	 * reaching it (a self-relationship gives both).
	 */
	public static List<IRelationshipRole> getDirectOutgoingRelationshipRoles(IEntity entity) {
		List<IRelationshipRole> roles = new ArrayList<IRelationshipRole>();
		if (entity == null) {
			return roles;
		}
		for (IRelationship rel : entity.getOutgoingRelationshipList()) {
			// addIfNotNull skips missing roles, so a relationship without role 1 adds nothing
			// here.
			addIfNotNull(roles, rel.getRelationshipRole1());
		}
		for (IRelationship rel : entity.getIncomingRelationshipList()) {
			addIfNotNull(roles, rel.getRelationshipRole2());
		}
		return roles;
	}

	/**
	 * The roles that start at the entity or one of its ancestors, root first.
	 */
	public static List<IRelationshipRole> getAllOutgoingRelationshipRoles(IEntity entity) {
		List<IRelationshipRole> roles = new ArrayList<IRelationshipRole>();
		for (IEntity e : getAncestorEntitiesAndSelf(entity)) {
			roles.addAll(getDirectOutgoingRelationshipRoles(e));
		}
		return roles;
	}

	/**
	 * The roles that end at the entity or one of its ancestors, root first.
	 */
	public static List<IRelationshipRole> getAllIncomingRelationshipRoles(IEntity entity) {
		List<IRelationshipRole> roles = new ArrayList<IRelationshipRole>();
		for (IEntity e : getAncestorEntitiesAndSelf(entity)) {
			// The mirror of the outgoing case: role 1 of incoming relationships and role 2 of
			// outgoing ones end at the entity, again root first.
			for (IRelationship rel : e.getIncomingRelationshipList()) {
				addIfNotNull(roles, rel.getRelationshipRole1());
			}
			for (IRelationship rel : e.getOutgoingRelationshipList()) {
				addIfNotNull(roles, rel.getRelationshipRole2());
			}
		}
		return roles;
	}

	private static <T> void addIfNotNull(List<? super T> list, T elem) {
		if (elem != null) {
			list.add(elem);
		}
	}

	/**
	 * The Java package of the classes generated for the entity: the package name of the data
	 * model (default com.cyderex.webapp), then one segment per enclosing package, outermost first.
	 */
	public static String getPackageName(IEntity entity) {
		// Example: a data model packageName of "com.example.app", with an entity inside package
		// "Sales" inside package "Europe", gives "com.example.app.europe.sales". The innermost
		// package is found first, and each later one is inserted in front of it.
		String packageName = StringUtils.defaultIfEmpty(entity.getWebProject().valueOf("DataModel/@packageName"),
				"com.cyderex.webapp");
		List<String> packages = new ArrayList<String>();
		for (IMFElement pkg = entity.selectSingleElement("ancestor::Package[1]"); pkg != null; pkg = pkg
				.selectSingleElement("ancestor::Package[1]")) {
			// A package without a name uses its id. uncapitalize lowers only the first character.
			packages.add(0, StringUtils.uncapitalize(toIdentifier(StringUtils.defaultIfEmpty(pkg.valueOf("@name"),
					pkg.valueOf("@id")))));
		}
		packages.add(0, packageName);
		return StringUtils.join(packages, ".");
	}

	private static String toIdentifier(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			// Drops each character that cannot stand at its position in a Java identifier.
			// Example: "1st Floor" becomes "stFloor": the digit is skipped while the builder is
			// empty, and the space is removed. A name with no valid characters gives an empty
			// segment.
			if (sb.length() == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The label of an attribute reference: the name of the attribute, or for "op(path.attr)" the
	 * operator and the attribute name ("count(...)" names the entity instead).
	 */
	public static String getAttributeLabel(String id, IWebProject project) {
		if (StringUtils.isBlank(id)) {
			return id;
		}
		// An id that names an element directly is answered with that element's @name before any
		// parsing.
		IMFElement attribute = project.getElementById(id);
		if (attribute != null) {
			return attribute.valueOf("@name");
		}
		String attributeId = id;
		String aggregateOp = null;
		// Example: "sum(role1.attr3)" gives the operator "sum" and the attribute id "attr3",
		// labelled "sum(Price)" when attr3 is named Price. An unknown attribute keeps its id, as
		// "sum(attr3)". A "(" without ")" leaves attributeId as "".
		if (id.indexOf('(') != -1) {
			aggregateOp = StringUtils.substringBefore(id, "(");
			attributeId = StringUtils.defaultString(StringUtils.substringBetween(id, "(", ")"));
		}
		if (attributeId.indexOf('.') != -1) {
			attributeId = StringUtils.substringAfterLast(attributeId, ".");
		}
		IMFElement attrElem = project.getElementById(attributeId);
		String name;
		// Any operator starting with "count" is shortened to "count" and labelled with the name of
		// the attribute's parent, as "count(Order)". An unknown attribute gives "count()".
		if (aggregateOp != null && aggregateOp.startsWith("count")) {
			name = attrElem != null ? attrElem.getParentElement().valueOf("@name") : "";
			aggregateOp = "count";
		} else {
			name = attrElem != null ? attrElem.valueOf("@name") : attributeId;
		}
		return StringUtils.isBlank(aggregateOp) ? name : aggregateOp + "(" + name + ")";
	}

	// ------------------------------------------------------------------ database mapping

	/**
	 * The element that holds the mapping of the given element: an attribute, a role, a
	 * generalization or a join column is mapped through its entity or relationship.
	 */
	private static IMFElement getMappingOwner(IMFElement element) {
		IMFElement owner = element;
		// A loop, because these kinds nest: a join column under a role under a relationship climbs
		// two levels. It stops at the first element of another kind, or at null.
		while (owner instanceof IJoinColumn || owner instanceof IRelationshipRole || owner instanceof IGeneralization
				|| owner instanceof IAttribute) {
			owner = owner.getParentElement();
		}
		return owner;
	}

	/**
	 * The database the element is mapped to (db:database of its entity or relationship).
	 */
	public static IDatabase getMappingDatabase(IMFElement element) {
		if (element == null) {
			return null;
		}
		if (element instanceof IDatabase) {
			return (IDatabase) element;
		}
		IMFElement owner = getMappingOwner(element);
		if (owner == null) {
			return null;
		}
		// db:database holds the id of the database element. An empty or dangling id, or one naming
		// something other than a database, gives null.
		IMFElement db = owner.getElementById(owner.valueOf("@db:database"));
		return db instanceof IDatabase ? (IDatabase) db : null;
	}

	/**
	 * The mapping database when its metadata has been read, else null.
	 */
	public static IDatabase getRefreshedMappingDatabase(IMFElement element) {
		IDatabase db = getMappingDatabase(element);
		return isDBRefreshed(db) ? db : null;
	}

	/**
	 * The database named by the given attribute of the element (as db:jobDatabase of the
	 * project) when its metadata has been read, else null.
	 */
	public static IDatabase getRefreshedMappingDatabase(IMFElement element, String databaseAttribute) {
		if (element == null) {
			return null;
		}
		IMFElement db = element.getElementById(element.valueOf("@" + databaseAttribute));
		// The same lookup as getMappingDatabase, but on the element's own attribute, with no climb
		// to an owner.
		return db instanceof IDatabase && isDBRefreshed((IDatabase) db) ? (IDatabase) db : null;
	}

	public static boolean isDBRefreshed(IDatabase db) {
		// A database counts as refreshed exactly when it has a metadata child.
		return db != null && db.getDBMetaData() != null;
	}

	/**
	 * The schema the element is mapped in: its own db:schema, else that of its entity or
	 * relationship, else the schema of the mapping database ("" when none is known).
	 */
	public static String getCurrentSchema(IMFElement element) {
		return getCurrentSchema(element, "@db:schema");
	}

	/**
	 * As {@link #getCurrentSchema(IMFElement)}, reading the element's own schema at the given
	 * XPath.
	 */
	public static String getCurrentSchema(IMFElement element, String xpath) {
		if (element == null) {
			return "";
		}
		String schema = element.valueOf(xpath);
		// Blank values, spaces included, count as unset at each step, so the search goes on to the
		// owner and then to the database's @schema.
		if (!StringUtils.isBlank(schema)) {
			return schema;
		}
		IMFElement owner = getMappingOwner(element);
		// owner != element avoids reading an entity or relationship twice, since it is its own
		// owner. The xpath argument applies only to the element itself; the owner is always read
		// at @db:schema.
		if (owner != null && owner != element) {
			schema = owner.valueOf("@db:schema");
			if (!StringUtils.isBlank(schema)) {
				return schema;
			}
		}
		IDatabase db = getMappingDatabase(element);
		return db != null ? db.valueOf("@schema") : "";
	}

	/**
	 * The table the element is mapped to: its own db:table, else that of its entity or
	 * relationship ("" when none).
	 */
	public static String getCurrentTable(IMFElement element) {
		return getCurrentTable(element, "db:table");
	}

	/**
	 * As {@link #getCurrentTable(IMFElement)}, reading the element's own table in the given
	 * attribute.
	 */
	public static String getCurrentTable(IMFElement element, String tableAttribute) {
		if (element == null) {
			return "";
		}
		// The table argument is an attribute name without "@", unlike the full XPath that
		// getCurrentSchema takes.
		String table = element.valueOf("@" + tableAttribute);
		if (!StringUtils.isBlank(table)) {
			return table;
		}
		IMFElement owner = getMappingOwner(element);
		// Unlike the schema lookup, there is no fallback to the database, so an element with no
		// table anywhere gives "".
		return owner != null && owner != element ? owner.valueOf("@db:table") : "";
	}

	/**
	 * The column of the element in the given attribute ("db:column").
	 */
	public static String getCurrentColumn(IMFElement element, String columnAttribute) {
		return element != null ? element.valueOf("@" + columnAttribute) : "";
	}

	/**
	 * The schemas of the database metadata (none when it has not been read).
	 */
	public static List<ISchema> getSchemas(IDatabase db) {
		// A fresh empty list is returned when the metadata is missing, so callers can loop without
		// a null check.
		return isDBRefreshed(db) ? db.getDBMetaData().getSchemaList() : new ArrayList<ISchema>();
	}

	public static String[] getSchemaNames(IDatabase db) {
		List<String> names = new ArrayList<String>();
		for (ISchema schema : getSchemas(db)) {
			names.add(schema.valueOf("@name"));
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * The sequences of the database metadata in the given schema.
	 */
	public static String[] getSequences(IDatabase db, String schema) {
		List<String> names = new ArrayList<String>();
		if (isDBRefreshed(db)) {
			Map<String, Object> vars = new HashMap<String, Object>();
			// A null schema becomes "", which matches sequences whose @schema is missing or empty,
			// because string() of a missing attribute is "".
			vars.put("schema", StringUtils.defaultString(schema));
			for (IMFElement seq : db.getDBMetaData().selectElements("temp:Sequence[string(@schema) = $schema]", vars)) {
				names.add(seq.valueOf("@name"));
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * The metadata of the table in the given schema.
	 */
	public static ITable getTable(IDBMetaData dbMetaData, String schema, String tableName) {
		if (dbMetaData == null || tableName == null) {
			return null;
		}
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("schema", StringUtils.defaultString(schema));
		vars.put("table", tableName);
		// The schema test uses string() for the same reason as in getSequences. The table name
		// must match exactly, including case, and the first match is returned.
		return dbMetaData.selectSingleElement("temp:Table[string(@schema) = $schema and @name = $table]", vars);
	}

	/**
	 * The columns of the table in the given schema (none when the table is unknown).
	 */
	public static List<IColumn> getColumns(IDBMetaData dbMetaData, String schema, String tableName) {
		ITable table = getTable(dbMetaData, schema, tableName);
		return table != null ? table.getColumnList() : new ArrayList<IColumn>();
	}

	/**
	 * The names of the columns, with an empty first entry when asked (no column chosen).
	 */
	public static List<String> getColumnNames(List<IColumn> columns, boolean includeEmpty) {
		List<String> names = new ArrayList<String>();
		if (includeEmpty) {
			// The empty entry lets a chooser offer no column at index 0, which shifts the real
			// columns by one.
			names.add("");
		}
		for (IColumn column : columns) {
			names.add(column.valueOf("@name"));
		}
		return names;
	}

	/**
	 * The table metadata of the entity or relationship.
	 */
	public static ITable getTableMetaData(IMFElement element) {
		IDatabase db = getRefreshedMappingDatabase(element);
		// Schema and table come from the element itself or from its owner, so an attribute
		// resolves to its entity's table.
		return db != null ? getTable(db.getDBMetaData(), getCurrentSchema(element), getCurrentTable(element)) : null;
	}

	/**
	 * The column metadata of the attribute.
	 */
	public static IColumn getColumnMetaData(IAttribute attribute) {
		IDatabase db = getRefreshedMappingDatabase(attribute);
		if (db == null) {
			return null;
		}
		ITable table = getTable(db.getDBMetaData(), getCurrentSchema(attribute), getCurrentTable(attribute));
		String column = getCurrentColumn(attribute, "db:column");
		if (table != null) {
			for (IColumn col : table.getColumnList()) {
				// Names are compared exactly and case-sensitively, and the first matching column
				// wins.
				if (col.valueOf("@name").equals(column)) {
					return col;
				}
			}
		}
		return null;
	}

	/**
	 * The entities mapped to the database.
	 */
	public static List<IEntity> getEntities(IDatabase db) {
		return selectMappedTo(db, "Entity");
	}

	/**
	 * The relationships mapped to the database.
	 */
	public static List<IRelationship> getRelationship(IDatabase db) {
		return selectMappedTo(db, "Relationship");
	}

	private static <T extends IMFElement> List<T> selectMappedTo(IDatabase db, String name) {
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("db", db.valueOf("@id"));
		// The search starts at the document root with //, so entities or relationships at any
		// depth under DataModel, for example inside packages, are found if their db:database
		// equals this database's @id.
		return db.selectElements("/WebProject/DataModel//" + name + "[@db:database = $db]", vars);
	}

	/**
	 * The key generators offered for a key attribute: all of them for an integer key, only
	 * assigned values for the other types.
	 */
	public static IDGenerator[] getIDGenerators(IAttribute attribute) {
		// The type is compared exactly with "integer", so only that predefined type is offered
		// increment and sequence generators.
		if (AttributeType.INTEGER.getName().equals(attribute.valueOf("@type"))) {
			return IDGenerator.values();
		}
		return new IDGenerator[] { IDGenerator.ASSIGNED };
	}
}
