/*
 * Static helpers that read a dom4j data model of Entity, Attribute, Relationship and
 * RelationshipRole elements and answer naming, hierarchy, mapping and type questions for the
 * generator. Element lookups by id go through the "elementRetriever" object held in the WRCache,
 * and the "project" element in the same cache supplies DataModel-wide settings. Many derived
 * values are computed by WRCache.Init callbacks handed to wr together with a key and an element,
 * an id or nothing, so wr decides when initValue runs. Per-entity role lists come from two maps
 * that initRoles registers, and both direct role queries call it before reading them. Inheritance
 * is followed through Generalization/@superEntity, so the attribute, key and role queries also
 * cover ancestor entities.
 */
package com.cyderex.generator.helpers;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.generator.WRCache;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.dialect.Dialect;

public class DataModelUtils {

	/**
	 * Type names tested by isLocalizedType; the static block below fills it with seven names,
	 * which include every entry of DATE_TIME_TYPES and NUMERIC_TYPES.
	 */
	public static final Set<String> LOCALIZED_TYPES = new HashSet<String>();

	public static final Set<String> DATE_TIME_TYPES = new HashSet<String>();

	public static final Set<String> NUMERIC_TYPES = new HashSet<String>();

	static {
		LOCALIZED_TYPES.add("boolean");
		LOCALIZED_TYPES.add("date");
		LOCALIZED_TYPES.add("decimal");
		LOCALIZED_TYPES.add("float");
		LOCALIZED_TYPES.add("integer");
		LOCALIZED_TYPES.add("time");
		LOCALIZED_TYPES.add("timestamp");
		DATE_TIME_TYPES.add("date");
		DATE_TIME_TYPES.add("time");
		DATE_TIME_TYPES.add("timestamp");
		NUMERIC_TYPES.add("decimal");
		NUMERIC_TYPES.add("float");
		NUMERIC_TYPES.add("integer");
	}

	/**
	 * Private because the class holds only static members and is never instantiated.
	 */
	private DataModelUtils() {
	}

	/**
	 * Every id lookup in this class goes through the IElementRetriever registered in wr under
	 * "elementRetriever". The typed lookups below then filter the result on its tag name.
	 */
	public static final Element getById(String id, WRCache wr) {
		return ((IElementRetriever) wr.getRequired("elementRetriever"))
				.getById(id);
	}

	/**
	 * Builds the package from the project's DataModel packageName, default "com.cyderex.webapp",
	 * followed by one uncapitalized segment per enclosing Package, outermost first. For example,
	 * Package "Sales" inside Package "Core" gives "com.cyderex.webapp.core.sales" when
	 * toValidClassName keeps both names unchanged.
	 */
	public static String getPackageName(final Element element, final WRCache wr) {
		return wr.getObjectByElement("packageName", element,
				new WRCache.Init<String>() {
					@SuppressWarnings("unchecked")
					public String initValue() throws Exception {
						String packageName = ((Element) wr.getRequired("project"))
								.valueOf("DataModel/@packageName");
						packageName = StringUtils.defaultIfEmpty(packageName,
								"com.cyderex.webapp");
						// A null element yields just the base package, with no Package segments
						// appended.
						if (element == null) {
							return packageName;
						}

						List<String> packages = new ArrayList<String>();
						// Walks upward one Package at a time: each step selects the nearest
						// Package ancestor of the current Package, and inserting at index 0 keeps
						// the outermost first.
						for (Element pkg = (Element) element
								.selectSingleNode("ancestor::Package[1]"); pkg != null; pkg = (Element) pkg
								.selectSingleNode("ancestor::Package[1]")) {
							// A Package with no name falls back to its id before it is turned into
							// a class name and uncapitalized.
							packages.add(
									0,
									StringUtils
											.uncapitalize(toValidClassName(StringUtils
													.defaultIfEmpty(
															pkg.attributeValue("name"),
															pkg.attributeValue("id")))));
						}
						// The base package goes in front of all Package segments.
						packages.add(0, packageName);
						return StringUtils.join(packages, ".");
					}
				});
	}

	/**
	 * Returns the element only when its tag is Entity, so an unknown id or an id of any other
	 * element gives null; the Attribute and Relationship lookups below follow the same rule.
	 */
	public static Element getEntityById(String id, WRCache wr) {
		Element elem = getById(id, wr); // Entity
		if (elem != null && elem.getQName().getName().equals("Entity"))
			return elem;
		else
			return null;
	}

	public static Element getAttributeById(String id, WRCache wr) {
		Element elem = getById(id, wr); // Attribute
		if (elem != null && elem.getQName().getName().equals("Attribute"))
			return elem;
		else
			return null;
	}

	public static Element getRoleById(String id, WRCache wr) {
		if(StringUtils.isBlank(id)){
			return null;
		}
		// Only the text before the first dot is looked up, so an id such as "r1.att" resolves
		// "r1"; either role tag is accepted.
		id = StringUtils.split(id, '.')[0];
		Element elem = getById(id, wr); // Relationship Role
		if (elem != null) {
			String name = elem.getQName().getName();
			if (name.equals("RelationshipRole1")
					|| name.equals("RelationshipRole2"))
				return elem;
		}
		return null;
	}

	public static Element getRelById(String id, WRCache wr) {
		Element elem = getById(id, wr); // Relationship
		if (elem != null && elem.getQName().getName().equals("Relationship"))
			return elem;
		else
			return null;
	}

	/**
	 * The hierarchy list is root first, so index 0 is the topmost super entity, or the entity
	 * itself when it has no super entity.
	 */
	public static Element getTopAncestorEntity(Element entity, WRCache wr) {
		if (entity == null) {
			return null;
		}
		return getAncestorEntitiesAndSelf(entity, wr).get(0);
	}

	/**
	 * Builds the root-first inheritance chain: for C extends B extends A the list is [A, B, C]. A
	 * null entity gives an empty list.
	 */
	public static List<Element> getAncestorEntitiesAndSelf(
			final Element entity, final WRCache wr) {
		if (entity == null) {
			return Collections.emptyList();
		}
		return wr.getElementListByElement("ancestorEntitiesAndSelf", entity,
				new WRCache.Init<List<Element>>() {
					public List<Element> initValue() {
						Element tempEntity = entity;
						List<Element> hierarchy = new ArrayList<Element>();
						hierarchy.add(tempEntity);
						// Each step resolves the current entity's superEntity id; the loop ends
						// when that id does not name an Entity, so a dangling reference ends the
						// chain there.
						while (getEntityById(
								tempEntity.valueOf("Generalization/@superEntity"),
								wr) != null) {
							tempEntity = getEntityById(
									tempEntity.valueOf("Generalization/@superEntity"),
									wr);
							hierarchy.add(0, tempEntity);
						}
						return hierarchy;
					}
				});
	}

	/**
	 * Keys are computed by KeyAttributesInit from the top ancestor, so a sub entity reports its
	 * root's key attributes; null gives an empty list without reaching the Init.
	 */
	public static List<Element> getKeyAttributes(Element entity,
			final WRCache wr) {
		if (entity == null) {
			return Collections.emptyList();
		}
		return wr.getElementListByElement("keyAttributesByEntity", entity,
				new KeyAttributesInit(entity, wr));
	}

	/**
	 * RelationshipRole1 maps to its relationship's sourceEntity and RelationshipRole2 to its
	 * targetEntity, so a role's source is the end it leaves from; getTargetEntity mirrors this.
	 * Any other tag gives null.
	 */
	public static Element getSourceEntity(Element obj, WRCache wr) {
		if (obj == null) {
			return null;
		}
		String name = obj.getName();
		if ("Relationship".equals(name)) {
			return getEntityById(obj.attributeValue("sourceEntity", ""), wr);
		} else if ("RelationshipRole1".equals(name)) {
			return getEntityById(obj.valueOf("../@sourceEntity"), wr);
		} else if ("RelationshipRole2".equals(name)) {
			return getEntityById(obj.valueOf("../@targetEntity"), wr);
		}
		return null;
	}

	public static Element getTargetEntity(Element obj, WRCache wr) {
		if (obj == null) {
			return null;
		}
		String name = obj.getName();
		if ("Relationship".equals(name)) {
			return getEntityById(obj.attributeValue("targetEntity", ""), wr);
		} else if ("RelationshipRole1".equals(name)) {
			return getEntityById(obj.valueOf("../@targetEntity"), wr);
		} else if ("RelationshipRole2".equals(name)) {
			return getEntityById(obj.valueOf("../@sourceEntity"), wr);
		}
		return null;
	}

	/**
	 * Entity, Relationship and Attribute read their own db:schema unless their database has
	 * ignoreSchema set to "true"; roles, Generalization and JoinColumn delegate to their parent
	 * element.
	 */
	public static String getSchema(Element obj, WRCache wr) {
		if (obj == null) {
			return null;
		}
		String tagName = obj.getQName().getName();
		String schema = null;
		if ("Entity".equals(tagName) || "Relationship".equals(tagName)
				|| "Attribute".equals(tagName)) {
			if (ignoreSchema(obj, wr)) {
				return null;
			}
			schema = obj.valueOf("@db:schema");
		} else if ("RelationshipRole1".equals(tagName)) {
			return getSchema(obj.getParent(), wr);
		} else if ("RelationshipRole2".equals(tagName)) {
			return getSchema(obj.getParent(), wr);
		} else if ("Attribute".equals(tagName)) {
			return getSchema(obj.getParent(), wr);
		} else if ("Generalization".equals(tagName)) {
			return getSchema(obj.getParent(), wr);
		} else if ("JoinColumn".equals(tagName)) {
			return getSchema(obj.getParent(), wr);
		}
		// When db:schema is blank, the database element named by this element's own db:database
		// supplies its schema attribute. A tag matched by none of the branches above also reaches
		// this fallback.
		if (StringUtils.isBlank(schema)) {
			Element db = getById(obj.valueOf("@db:database"), wr);
			if (db != null) {
				schema = db.valueOf("@schema");
			}
		}
		return schema;
	}
	
	/**
	 * An Attribute takes the database id from its parent element, every other tag from its own
	 * db:database; an id that resolves to nothing gives false.
	 */
	private static boolean ignoreSchema(Element obj, WRCache wr) {
		String tagName = obj.getQName().getName();
		Element db = null;
		if("Attribute".equals(tagName)){
			db = getById(obj.getParent().valueOf("@db:database"), wr);
		}else{
			db = getById(obj.valueOf("@db:database"), wr);
		}
		if(db!=null){
			return "true".equals(db.valueOf("@ignoreSchema"));
		}
		return false;
	}

	/**
	 * Returns the sibling role under the same Relationship. Any tag other than RelationshipRole1
	 * is treated as role 2, so the search is then for RelationshipRole1.
	 */
	@SuppressWarnings("unchecked")
	public static Element getInverseRole(Element role) {
		if (role == null) {
			return null;
		}
		String name = role.getName();
		if ("RelationshipRole1".equals(name)) {
			return (Element) role.selectSingleNode("../RelationshipRole2");
		}
		return (Element) role.selectSingleNode("../RelationshipRole1");
	}

	/**
	 * Role 2 is inverse when it is many or when both ends are single; role 1 is inverse only when
	 * it is many and role 2 is single. Checking all four cardinality pairs, exactly one of the two
	 * roles is inverse each time; for example, maxCard 1 on role 1 and N on role 2 makes role 2
	 * inverse and role 1 direct. A null role counts as inverse.
	 */
	public static boolean isInverseRole(Element role) {
		if (role == null) {
			return true;
		}
		Element otherRole = getInverseRole(role);
		if (role.getName().equals("RelationshipRole2")) {
			if (isMany(role) || !isMany(role) && !isMany(otherRole)) {
				return true;
			} else {
				return false;
			}
		} else {
			if (isMany(role) && !isMany(otherRole)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static boolean isAliveRole(final Element role, final WRCache wr) {
		// The Init result is requested under "aliveRolesMap" for this role and unwrapped to a
		// primitive. The checks below run in order and the first one that applies decides.
		return wr.getObjectByElement("aliveRolesMap", role,
				new WRCache.Init<Boolean>() {
					public Boolean initValue() {
						if (isDerived(role)) {
							// Boolean (1): The role is inferred
							return false;
						}
						Element sourceEntity = getSourceEntity(role, wr);
						Element targetEntity = getTargetEntity(role, wr);
						if (sourceEntity == null || targetEntity == null) {
							// It should never be the case...
							return false;
						}

						if ("volatile".equals(sourceEntity
								.valueOf("@duration"))
								|| "volatile".equals(targetEntity
										.valueOf("@duration"))) {
							// Boolean (2): The role is explicitly alive
							return true;
						}

						Element inverseRole = getInverseRole(role);
						if (isMany(role) && isMany(inverseRole)) {
							// Boolean (3): The direct role of a Many To Many
							// relation
							// is alive, the inverse role is not
							return !isInverseRole(role);
						}

						// Relation mapped by an immutable Always Join table
						Element relEntity = null;
						// The relationship counts as stored in an entity's table when its db:table
						// equals that entity's db:table; the source entity is tested first.
						String relTable = role.getParent().valueOf("@db:table");
						if (relTable.equals(sourceEntity.valueOf("@db:table"))) {
							relEntity = sourceEntity;
						} else if (relTable.equals(targetEntity
								.valueOf("@db:table"))) {
							relEntity = targetEntity;
						}
						if (relEntity != null) {
							Set<String> roleColumns = new HashSet<String>();
							// Collects the role's join column names; the for loop's update clause
							// does the adding, so the body is empty.
							for (Iterator<Element> jc = role
									.selectNodes("db:JoinColumn").iterator(); jc
									.hasNext(); roleColumns.add(jc
									.next().valueOf("@name")))
								;
							Set<String> keyColumns = new HashSet<String>();
							// A sub entity's key columns are its Generalization join columns; any
							// other entity uses the db:column of each key attribute, which
							// getKeyAttributes takes from the root entity.
							if (isSubEntity(relEntity, wr)) {
								Element jc;
								for (Iterator<Element> i = relEntity
										.selectNodes(
												"Generalization/db:JoinColumn")
										.iterator(); i.hasNext(); keyColumns
										.add(jc.valueOf("@name")))
									jc = i.next();

							} else {
								Element keyAtt;
								for (Iterator<Element> i = DataModelUtils
										.getKeyAttributes(relEntity, wr)
										.iterator(); i.hasNext(); keyColumns
										.add(keyAtt.valueOf("@db:column")))
									keyAtt = i.next();

							}
							// Boolean (4): The role is mapped by the join table
							// of an
							// immutable required many to many relationship (a.k.a. <=>
							// N-to-M)
							// (i.e if its join columns are the same of an
							// entity under an "alwaysJoin" strategy)
							if (roleColumns.equals(keyColumns)) {
								return true;
							}
						}
						return false;
					}
				}).booleanValue();
	}

	/**
	 * Concatenates the Attribute children of each entity in the root-first hierarchy, so inherited
	 * attributes come before the entity's own; for B extends A the list is A's attributes followed
	 * by B's.
	 */
	public static List<Element> getAttributes(final Element entity,
			final WRCache wr) {
		if (entity == null) {
			return Collections.emptyList();
		}
		return wr.getElementListByElement("attributesByEntity", entity,
				new WRCache.Init<List<Element>>() {
					public List<Element> initValue() {
						List<Element> atts = new ArrayList<Element>();
						for (Iterator<Element> e = getAncestorEntitiesAndSelf(
								entity, wr).iterator(); e.hasNext();) {
							Element tempEntity = e.next();
							for (Iterator<Element> i = tempEntity
									.selectNodes("Attribute").iterator(); i
									.hasNext(); atts.add(i.next()))
								;
						}

						return atts;
					}
				});
	}

	/**
	 * Unlike the direct variant, this includes the roles of every ancestor, root first. A null
	 * entity yields an empty list because its hierarchy is empty.
	 */
	public static List<Element> getOutgoingRoles(Element entity, WRCache wr) {
		List<Element> allRoles = new ArrayList<Element>();
		for (Iterator<Element> e = getAncestorEntitiesAndSelf(entity, wr)
				.iterator(); e.hasNext(); allRoles
				.addAll(getDirectOutgoingRoles(e.next(), wr)))
			;
		return allRoles;
	}

	/**
	 * Reads the outgoing map built by initRoles, keyed by entity id; an entity with no outgoing
	 * roles gets an empty list.
	 */
	public static List<Element> getDirectOutgoingRoles(Element entity,
			WRCache wr) {
		if (entity == null) {
			return Collections.emptyList();
		}
		initRoles(wr);
		List<Element> roles = (List<Element>) ((Map<String, Object>) wr
				.getRequired("outgoingRolesByEntityId")).get(entity
				.attributeValue("id", ""));
		if (roles == null) {
			return Collections.emptyList();
		} else {
			return roles;
		}
	}

	/**
	 * Same as getOutgoingRoles, but over the incoming map.
	 */
	public static List<Element> getIncomingRoles(Element entity, WRCache wr) {
		List<Element> allRoles = new ArrayList<Element>();
		for (Iterator<Element> e = getAncestorEntitiesAndSelf(entity, wr)
				.iterator(); e.hasNext(); allRoles
				.addAll(getDirectIncomingRoles(e.next(), wr)))
			;
		return allRoles;
	}

	/**
	 * Reads the incoming map built by initRoles; an entity with no incoming roles gets an empty
	 * list.
	 */
	public static List<Element> getDirectIncomingRoles(Element entity,
			WRCache wr) {
		if (entity == null) {
			return Collections.emptyList();
		}
		initRoles(wr);
		List<Element> roles = (List<Element>) ((Map<String, Object>) wr
				.getRequired("incomingRolesByEntityId")).get(entity
				.attributeValue("id", ""));
		if (roles == null) {
			return Collections.emptyList();
		} else {
			return roles;
		}
	}

	/**
	 * For each DataModel Relationship, RelationshipRole1 is outgoing from the source entity and
	 * incoming to the target, and RelationshipRole2 is outgoing from the target and incoming to
	 * the source. For a Relationship from Order to Customer, role1 lands in Order's outgoing and
	 * Customer's incoming lists, and role2 the other way round. A missing end or role skips only
	 * the pairings that need it.
	 */
	@SuppressWarnings("unchecked")
	public static void initRoles(WRCache wr) {
		// The incoming map's key serves as the marker that both maps are registered, so the
		// relationship scan runs only while that key is absent.
		if (wr.containsKey("incomingRolesByEntityId")) {
			return;
		}
		Map<String, List<Element>> incomingRolesByEntityId = new HashMap<String, List<Element>>();
		// Both maps are passed to wr.init before the loop fills them.
		wr.init("incomingRolesByEntityId", incomingRolesByEntityId);
		Map<String, List<Element>> outgoingRolesByEntityId = new HashMap<String, List<Element>>();
		wr.init("outgoingRolesByEntityId", outgoingRolesByEntityId);
		List<Element> rels = ((Element) wr.getRequired("project"))
				.selectNodes("DataModel/Relationship");
		for (Iterator<Element> e = rels.iterator(); e.hasNext();) {
			Element rel = e.next();
			Element sourceEntity = getSourceEntity(rel, wr);
			Element targetEntity = getTargetEntity(rel, wr);
			Element role1 = (Element) rel
					.selectSingleNode("RelationshipRole1");
			Element role2 = (Element) rel
					.selectSingleNode("RelationshipRole2");
			if (sourceEntity != null && role1 != null) {
				List<Element> roles = outgoingRolesByEntityId
						.get(sourceEntity.attributeValue("id", ""));
				if (roles == null) {
					roles = new ArrayList<Element>();
					outgoingRolesByEntityId.put(
							sourceEntity.attributeValue("id", ""), roles);
				}
				roles.add(role1);
			}
			if (targetEntity != null && role2 != null) {
				List<Element> roles = outgoingRolesByEntityId
						.get(targetEntity.attributeValue("id", ""));
				if (roles == null) {
					roles = new ArrayList<Element>();
					outgoingRolesByEntityId.put(
							targetEntity.attributeValue("id", ""), roles);
				}
				roles.add(role2);
			}
			if (sourceEntity != null && role2 != null) {
				List<Element> roles = incomingRolesByEntityId
						.get(sourceEntity.attributeValue("id", ""));
				if (roles == null) {
					roles = new ArrayList<Element>();
					incomingRolesByEntityId.put(
							sourceEntity.attributeValue("id", ""), roles);
				}
				roles.add(role2);
			}
			if (targetEntity != null && role1 != null) {
				List<Element> roles = incomingRolesByEntityId
						.get(targetEntity.attributeValue("id", ""));
				if (roles == null) {
					roles = new ArrayList<Element>();
					incomingRolesByEntityId.put(
							targetEntity.attributeValue("id", ""), roles);
				}
				roles.add(role1);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Service Functions: not WRCache dependent
	// ///////////////////////////////////////////////////////////////////////////

	public static final String toValidClassName(String value) {
		return ClassHelper.toValidClassName(value);
	}

	public static final String toValidFieldName(String value) {
		return ClassHelper.toValidFieldName(value);
	}

	/**
	 * Keyed by entity id rather than by element. When the name converts to an empty class name,
	 * the id is converted instead; a null entity gives "?Unknown?".
	 */
	public static final String getClassName(final Element entity, final WRCache wr) {
		if (entity == null) {
			return "?Unknown?";
		}
		final String entId = entity.attributeValue("id", "");
		return wr.getObjectByObject("classNamesById", entId,
				new WRCache.Init<String>() {
					public String initValue() {
						String className = toValidClassName(entity
								.attributeValue("name", ""));
						if (className.equals("")) {
							className = toValidClassName(entId);
						}
						return className;
					}
				});
	}

	/**
	 * Uses the same "fieldNamesById" key and id as the String overload below. An empty converted
	 * name falls back to the converted id, and a null element gives null.
	 */
	public static final String getFieldName(final Element element, WRCache wr) {
		if (element == null) {
			return null;
		}
		final String id = element.attributeValue("id", "");
		return wr.getObjectByObject("fieldNamesById", id,
				new WRCache.Init<String>() {
					public String initValue() {
						String fieldName = toValidFieldName(element
								.attributeValue("name", ""));
						if (fieldName.equals("")) {
							fieldName = toValidFieldName(id);
						}
						return fieldName;
					}
				});
	}

	public static final String getFieldName(final String id, final WRCache wr) {
		if (id == null) {
			return null;
		}
		return wr.getObjectByObject("fieldNamesById", id,
				new WRCache.Init<String>() {
					public String initValue() {
						// A plain id resolves through its element; an unknown id therefore gives
						// null.
						if (id.indexOf("$") < 0) {
							return DataModelUtils.getFieldName(
									DataModelUtils.getById(id, wr), wr);
						}

						// A composite id is split on "$"; each part is replaced by its field name,
						// or kept literally when it does not resolve, and the parts are joined
						// with "_". For example, parts resolving to field names x and y give
						// "x_y".
						String[] tokens = StringUtils.split(id, "$");
						for (int i = 0; i < tokens.length; i++) {
							tokens[i] = StringUtils.defaultIfEmpty(
									DataModelUtils.getFieldName(
											DataModelUtils.getById(tokens[i],
													wr), wr), tokens[i]);
						}
						return StringUtils.join(tokens, "_");
					}
				});
	}

	/**
	 * Maps each role to its parent Relationship, dropping repeats while keeping first-seen order,
	 * so a self relationship whose two roles are both outgoing appears once.
	 */
	public static List<Element> getOutgoingRels(Element entity, WRCache wr) {
		List<Element> roles = DataModelUtils.getOutgoingRoles(entity, wr);
		Set<Element> relSet = new HashSet<Element>();
		List<Element> rels = new ArrayList<Element>();
		for (Iterator<Element> i = roles.iterator(); i.hasNext();) {
			Element role = i.next();
			if (relSet.add(role.getParent())) {
				rels.add(role.getParent());
			}
		}
		return rels;
	}

	/**
	 * Same deduplication as getOutgoingRels, over direct outgoing roles only.
	 */
	public static List<Element> getDirectOutgoingRels(Element entity, WRCache wr) {
		List<Element> roles = DataModelUtils.getDirectOutgoingRoles(entity, wr);
		Set<Element> relSet = new HashSet<Element>();
		List<Element> rels = new ArrayList<Element>();
		for (Iterator<Element> i = roles.iterator(); i.hasNext();) {
			Element role = i.next();
			if (relSet.add(role.getParent())) {
				rels.add(role.getParent());
			}
		}
		return rels;
	}

	/**
	 * Same deduplication as getOutgoingRels, over inherited and direct incoming roles.
	 */
	public static List<Element> getIncomingRels(Element entity, WRCache wr) {
		List<Element> roles = DataModelUtils.getIncomingRoles(entity, wr);
		Set<Element> relSet = new HashSet<Element>();
		List<Element> rels = new ArrayList<Element>();
		for (Iterator<Element> i = roles.iterator(); i.hasNext();) {
			Element role = i.next();
			if (relSet.add(role.getParent())) {
				rels.add(role.getParent());
			}
		}
		return rels;
	}

	/**
	 * Same deduplication as getOutgoingRels, over direct incoming roles only.
	 */
	public static List<Element> getDirectIncomingRels(Element entity, WRCache wr) {
		List<Element> roles = DataModelUtils.getDirectIncomingRoles(entity, wr);
		Set<Element> relSet = new HashSet<Element>();
		List<Element> rels = new ArrayList<Element>();
		for (Iterator<Element> i = roles.iterator(); i.hasNext();) {
			Element role = i.next();
			if (relSet.add(role.getParent())) {
				rels.add(role.getParent());
			}
		}
		return rels;
	}

	/**
	 * An Entity is derived when it has a derivationQuery or db:isView is "true". An Attribute is
	 * derived when it has a derivationQuery or any db:table. A Relationship is derived when either
	 * role has a derivationQuery or db:isView is "true", and a role defers to its Relationship.
	 * Null and any other tag give FALSE.
	 */
	public static final Boolean isDerived(Element obj) {
		if (obj == null) {
			return Boolean.FALSE;
		}
		String name = obj.getName();
		if (name.equals("Entity")) {
			if (!obj.attributeValue("derivationQuery", "").equals("")
					|| "true".equals(obj.valueOf("@db:isView"))) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else if (name.equals("Attribute")) {
			if (!obj.attributeValue("derivationQuery", "").equals("")
					|| !obj.valueOf("@db:table").equals("")) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else if (name.equals("Relationship")) {
			if (!obj.valueOf("RelationshipRole1/@derivationQuery").equals("")
					|| !obj.valueOf("RelationshipRole2/@derivationQuery").equals("")
					|| "true".equals(obj.valueOf("@db:isView"))) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else if (name.equals("RelationshipRole1")
				|| name.equals("RelationshipRole2")) {
			return isDerived(obj.getParent());
		}
		return Boolean.FALSE;
	}

	/**
	 * Only Attributes qualify, by a derivationQuery starting with "simpleImported::";
	 * expandAttributeId relies on this test to follow chains of imports.
	 */
	public static final Boolean isSimpleDerived(Element obj) {
		if (obj == null) {
			return Boolean.FALSE;
		}
		String name = obj.getName();
		if (name.equals("Attribute")) {
			return obj.attributeValue("derivationQuery", "").startsWith(
					"simpleImported::");
		}
		return Boolean.FALSE;
	}

	/**
	 * An Attribute with a derivationQuery needs a db:table. An Attribute with a db:table needs at
	 * least one JoinColumn, and every JoinColumn name must be non-blank and distinct. Every
	 * Attribute finally needs a db:column.
	 */
	public static final boolean isValidMapping(Element obj, WRCache wr) {
		String tagName = obj.getName();
		if (tagName.equals("Attribute")) {
			boolean derived = !StringUtils.isBlank(obj.valueOf("@derivationQuery"));
			String table = obj.valueOf("@db:table");
			if(derived && StringUtils.isBlank(table)){
				return false;
			}
			if (!StringUtils.isBlank(table)) {
				List<Element> jcs = obj.selectNodes("db:JoinColumn");
				if (jcs.isEmpty()) {
					return false;
				}
				Set<String> columns = new HashSet<String>();
				for (Element jc : jcs) {
					String column = jc.valueOf("@name");
					if (StringUtils.isBlank(column) || columns.contains(column)) {
						return false;
					}
					columns.add(column);
				}
			}
			return StringUtils.isNotBlank(obj.valueOf("@db:column"));
		}
		// A Generalization is judged as its owning Entity.
		if (tagName.equals("Generalization")) {
			obj = obj.getParent();
			tagName = obj.getName();
		}
		// An Entity needs a db:database and a db:table. Sub entities need non-blank, distinct
		// Generalization join columns, while entities without a Generalization need non-blank,
		// distinct key attribute columns; having no key attributes passes this check.
		if (tagName.equals("Entity")) {
			if (StringUtils.isBlank(obj.valueOf("@db:database"))) {
				return false;
			}
			Element gen = (Element) obj.selectSingleNode("Generalization");
			if (gen != null) {
				List<Element> jcs = gen.selectNodes("db:JoinColumn");
				if (jcs.isEmpty()) {
					return false;
				}
				Set<String> columns = new HashSet<String>();
				for (Element jc : jcs) {
					String column = jc.valueOf("@name");
					if (StringUtils.isBlank(column) || columns.contains(column)) {
						return false;
					}
					columns.add(column);
				}
			} else {
				Set<String> columns = new HashSet<String>();
				List<Element> keyAtts = obj.selectNodes("Attribute[@key = 'true']");
				for (Element keyAtt : keyAtts) {
					String column = keyAtt.valueOf("@db:column");
					if (StringUtils.isBlank(column) || columns.contains(column)) {
						return false;
					}
					columns.add(column);
				}
			}
			return StringUtils.isNotBlank(obj.valueOf("@db:table"));
		}
		// A role is judged as its Relationship.
		if (tagName.equals("RelationshipRole1")
				|| tagName.equals("RelationshipRole2")) {
			obj = obj.getParent();
			tagName = obj.getName();
		}
		// A Relationship needs a database, a table and non-empty sets of distinct, non-blank join
		// columns on both roles; when the two sets differ, the mapping is valid at once.
		if (tagName.equals("Relationship")) {
			if (StringUtils.isBlank(obj.valueOf("@db:database"))) {
				return false;
			}
			String table = obj.valueOf("@db:table");
			if (StringUtils.isBlank(table)) {
				return false;
			}
			List<Element> jcs1 = obj.selectNodes("RelationshipRole1/db:JoinColumn");
			List<Element> jcs2 = obj.selectNodes("RelationshipRole2/db:JoinColumn");
			if (jcs1.isEmpty() || jcs2.isEmpty()) {
				return false;
			}
			Set<String> columns1 = new HashSet<String>();
			Set<String> columns2 = new HashSet<String>();
			for (Element jc : jcs1) {
				String column = jc.valueOf("@name");
				if (StringUtils.isBlank(column) || columns1.contains(column)) {
					return false;
				}
				columns1.add(column);
			}
			for (Element jc : jcs2) {
				String column = jc.valueOf("@name");
				if (StringUtils.isBlank(column) || columns2.contains(column)) {
					return false;
				}
				columns2.add(column);
			}
			if (!columns1.equals(columns2)) {
				return true;
			}

			// both roles share the same columns: only a one-to-one between distinct entities is valid
			String sourceCard = obj.valueOf("RelationshipRole1/@maxCard");
			String targetCard = obj.valueOf("RelationshipRole2/@maxCard");
			if (!sourceCard.equals(targetCard) || !sourceCard.equals("1")) {
				return false;
			}

			// Also rejects the case where both ends are the same entity or one end inherits from
			// the other. For example, Employee to its super entity Person fails because Person is
			// in Employee's hierarchy.
			Element sourceEntity = getSourceEntity(obj, wr);
			Element targetEntity = getTargetEntity(obj, wr);
			if (sourceEntity == targetEntity) {
				return false;
			}
			if (getAncestorEntitiesAndSelf(sourceEntity, wr).contains(
					targetEntity)) {
				return false;
			}
			if (getAncestorEntitiesAndSelf(targetEntity, wr).contains(
					sourceEntity)) {
				return false;
			}
			return true;
		}
		// Any other tag is accepted.
		return true;
	}

	/**
	 * Label is the name, or the id when the name is empty; null gives a placeholder. The attribute
	 * and role label methods below follow the same rule.
	 */
	public static final String getEntityLabel(Element entity) {
		if (entity == null) {
			return "?Unknown Entity?";
		}
		String name = entity.attributeValue("name", "");
		return !name.equals("") ? name : entity.attributeValue("id", "");
	}

	public static final String getAttributeLabel(Element attr, WRCache wr) {
		if (attr == null) {
			return "?Unknown Attribute?";
		}
		String name = attr.attributeValue("name", "");
		return !name.equals("") ? name : attr.attributeValue("id", "");
	}

	public static String getAttributeLabel(String id, WRCache wr) {
		// A blank id is returned unchanged.
		if (StringUtils.isBlank(id)) {
			return id;
		}
		Element attribute = getById(id, wr); // Attribute
		if (attribute != null) {
			return attribute.valueOf("@name");
		}
		// An id that does not resolve is read as an optional aggregate operator followed by a
		// dotted path in parentheses, and only the last path segment is looked up. For example,
		// "sum(r1.a2)" gives "sum(" plus a2's name plus ")".
		String attributeId = id;
		String aggregateOp = null;
		if (id.indexOf("(") != -1) {
			aggregateOp = StringUtils.substringBefore(id, "(");
			attributeId = StringUtils.substringBetween(attributeId, "(", ")");
		}
		if (attributeId.indexOf(".") != -1) {
			attributeId = StringUtils.substringAfterLast(attributeId, ".");
		}

		String name = "";
		Element attrElem = getById(attributeId, wr);
		String attrName = attrElem != null ? attrElem.attributeValue("name", "") : "";
		// Any operator starting with "count" shows the attribute's parent name instead, so
		// "count(r1.a2)" gives "count(" plus the name of a2's parent plus ")"; an unresolved
		// attribute leaves "count()".
		if (aggregateOp != null && aggregateOp.startsWith("count")) {
			name += "count(";
			if (attrElem != null) {
				name += attrElem.getParent().attributeValue("name", "");
			}
		} else if (!StringUtils.isBlank(aggregateOp)) {
			name += aggregateOp + "(";
			name += attrName;
		} else {
			name += attrName;
		}
		if (!StringUtils.isBlank(aggregateOp)) {
			name += ")";
		}
		return name;
	}

	public static String getAttributeExpressionId(String attributeExpression,
			WRCache wr) {
		if (StringUtils.isBlank(attributeExpression)) {
			return null;
		}
		// drop the closing parenthesis of an aggregate expression
		attributeExpression = StringUtils.removeEnd(attributeExpression, ")");
		// Dots and the opening parenthesis both become "$", so "sum(r1.a2)" turns into
		// "sum$r1$a2", the form getFieldName(String) splits on "$".
		attributeExpression = StringUtils.replace(attributeExpression, ".", "$");
		attributeExpression = StringUtils.replace(attributeExpression, "(", "$");
		return attributeExpression;
	}

	public static final String getRoleLabel(Element role) {
		if (role == null) {
			return "?Unknown Role?";
		}
		String name = role.attributeValue("name", "");
		return !name.equals("") ? name : role.attributeValue("id", "");
	}

	/**
	 * Builds TargetEntity.Attribute(Role), for example "Customer.name(buyer)"; each part falls
	 * back to its id or placeholder as its label method does.
	 */
	public static final String getRoleAttributeLabel(Element role,
			Element attr, WRCache wr) {
		return (new StringBuilder())
				.append(getEntityLabel(getTargetEntity(role, wr)))
				.append(".").append(getAttributeLabel(attr, wr))
				.append("(").append(getRoleLabel(role)).append(")")
				.toString();
	}

	/**
	 * True only when superEntity resolves to an Entity, so a dangling reference counts as a root
	 * entity.
	 */
	public static final Boolean isSubEntity(Element entity, WRCache wr) {
		if (entity == null) {
			return Boolean.FALSE;
		}
		if (getEntityById(entity.valueOf("Generalization/@superEntity"), wr) != null) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * Returns the resolved super Entity or null; a null entity returns Boolean.FALSE, so the
	 * return type is Object.
	 */
	public static final Object getSuperEntity(Element entity, WRCache wr) {
		if (entity == null) {
			return Boolean.FALSE;
		} else {
			return getEntityById(entity.valueOf("Generalization/@superEntity"), wr);
		}
	}

	/**
	 * Accepts either an element, whose type attribute is mapped, or any other object, whose
	 * toString is mapped; unknown names give null. The name-to-class map is computed by the Init
	 * under "javaTypes".
	 */
	public static final String getJavaType(Object attr, WRCache wr) {
		if (attr == null) {
			return null;
		}

		Map<String, String> javaTypes = wr.getObject("javaTypes",
				new WRCache.Init<Map<String, String>>() {
					public Map<String, String> initValue() {
						Map<String, String> m = new HashMap<String, String>();
						m.put("blob", "java.lang.String");
						m.put("boolean", "java.lang.Boolean");
						m.put("date", "java.sql.Date");
						m.put("decimal", "java.math.BigDecimal");
						m.put("float", "java.lang.Double");
						m.put("integer", "java.lang.Integer");
						m.put("password", "java.lang.String");
						m.put("string", "java.lang.String");
						m.put("text", "java.lang.String");
						m.put("time", "java.sql.Time");
						m.put("timestamp", "java.sql.Timestamp");
						m.put("url", "java.lang.String");
						return m;
					}
				});
		if (attr instanceof Element) {
			return javaTypes.get(((Element) attr).attributeValue(
					"type", ""));
		} else {
			return javaTypes.get(attr.toString());
		}
	}

	/**
	 * Tests the model type attribute, whereas isCLOB tests the db:clob flag.
	 */
	public static final boolean isBLOB(Element obj) {
		if (obj == null) {
			return false;
		}
		return obj.attributeValue("type", "").equals("blob");
	}

	public static final boolean isCLOB(Element obj) {
		if (obj == null) {
			return false;
		}
		return obj.valueOf("@db:clob").equals("true");
	}

	public static final boolean isLocalizedType(String type) {
		return LOCALIZED_TYPES.contains(type);
	}

	public static final boolean isDateTimeType(String type) {
		return DATE_TIME_TYPES.contains(type);
	}

	public static final boolean isNumericType(String type) {
		return NUMERIC_TYPES.contains(type);
	}

	/**
	 * The twelve names here are exactly the keys of the "javaTypes" map, so every valid type also
	 * has a Java type in getJavaType.
	 */
	public static final boolean isValidAttributeType(String type, WRCache wr) {
		if (type == null) {
			return false;
		}

		Set<String> validAttributeTypes = wr.getObject("validAttributeTypes",
				new WRCache.Init<Set<String>>() {
					public Set<String> initValue() {
						Set<String> s = new HashSet<String>();
						s.add("blob");
						s.add("boolean");
						s.add("date");
						s.add("decimal");
						s.add("float");
						s.add("integer");
						s.add("password");
						s.add("string");
						s.add("text");
						s.add("time");
						s.add("timestamp");
						s.add("url");
						return s;
					}
				});
		return validAttributeTypes.contains(type);
	}

	/**
	 * Any maxCard other than exactly "1", including a missing one, counts as many; a null role is
	 * not many.
	 */
	public static final boolean isMany(Element role) {
		if (role == null)
			return false;
		else
			return !role.attributeValue("maxCard", "").equals("1");
	}

	/**
	 * Resolves the Hibernate Dialect for the database element's type through DBPlugin; any
	 * Throwable along the way, such as from a null db, yields an empty string. getCloseQuote
	 * follows the same steps.
	 */
	public static final String getOpenQuote(Element db, WRCache wr) {
		try {
			IDBType dbType = DBPlugin.getDefault().getDBConfig()
					.getDBTypeByName(db.valueOf("@type"));
			Dialect sqlDialect = DBPlugin.getDefault().getDialect(dbType);
			return Character.toString(sqlDialect.openQuote());
		} catch (Throwable e) {
			return "";
		}
	}

	public static final String getCloseQuote(Element db, WRCache wr) {
		try {
			IDBType dbType = DBPlugin.getDefault().getDBConfig()
					.getDBTypeByName(db.valueOf("@type"));
			Dialect sqlDialect = DBPlugin.getDefault().getDialect(dbType);
			return Character.toString(sqlDialect.closeQuote());
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Keyed by java.sql.Types codes, each mapped to the model type names listed for that code;
	 * codes with no entry are handled in getCompatibleWebMLTypes.
	 */
	private static final Map<Integer, String[]> WEBML_TYPES_MAPPING = new HashMap<Integer, String[]>();

	static {
		WEBML_TYPES_MAPPING.put(Types.BIGINT,
				new String[] { "integer", "boolean", "decimal", "float",
						"password", "string", "text" });
		WEBML_TYPES_MAPPING.put(Types.BIT, new String[] { "boolean", "decimal",
				"float", "integer", "string", "text" });
		WEBML_TYPES_MAPPING.put(Types.BLOB, new String[] { "blob" });
		WEBML_TYPES_MAPPING.put(Types.BOOLEAN, new String[] { "boolean" });
		WEBML_TYPES_MAPPING.put(Types.CHAR, new String[] { "string", "boolean",
				"decimal", "float", "password", "text" });
		WEBML_TYPES_MAPPING.put(Types.CLOB, new String[] { "text" });
		WEBML_TYPES_MAPPING.put(Types.DATE, new String[] { "date", "string",
				"text", "timestamp" });
		WEBML_TYPES_MAPPING.put(Types.DECIMAL, new String[] { "decimal",
				"boolean", "float", "integer", "password", "string", "text" });
		WEBML_TYPES_MAPPING.put(Types.DOUBLE, new String[] { "float", "boolean",
				"decimal", "integer", "password", "string", "text" });
		WEBML_TYPES_MAPPING.put(Types.FLOAT, new String[] { "float", "boolean",
				"decimal", "integer", "password", "string", "text" });
		WEBML_TYPES_MAPPING.put(Types.INTEGER, new String[] { "integer",
				"boolean", "decimal", "float", "password", "string", "text" });
		WEBML_TYPES_MAPPING.put(Types.LONGVARBINARY, new String[] { "blob" });
		WEBML_TYPES_MAPPING.put(Types.LONGVARCHAR, new String[] { "text",
				"blob", "boolean", "date", "decimal", "float", "integer",
				"password", "string", "time", "timestamp", "url" });
		WEBML_TYPES_MAPPING.put(Types.NUMERIC, new String[] { "decimal",
				"boolean", "float", "integer", "password", "string", "text" });
		WEBML_TYPES_MAPPING.put(Types.REAL, new String[] { "float", "boolean",
				"decimal", "integer", "password", "string", "text" });
		WEBML_TYPES_MAPPING.put(Types.SMALLINT, new String[] { "integer",
				"boolean", "decimal", "float", "password", "string", "text" });
		WEBML_TYPES_MAPPING.put(Types.TIME, new String[] { "time", "password",
				"string", "text", "timestamp" });
		WEBML_TYPES_MAPPING.put(Types.TIMESTAMP, new String[] { "timestamp",
				"date", "password", "string", "text", "time" });
		WEBML_TYPES_MAPPING.put(Types.TINYINT, new String[] { "integer",
				"boolean", "decimal", "float", "password", "string", "text" });
		WEBML_TYPES_MAPPING.put(Types.VARBINARY, new String[] { "blob" });
		WEBML_TYPES_MAPPING.put(Types.VARCHAR, new String[] { "string", "blob",
				"boolean", "date", "decimal", "float", "integer", "password",
				"text", "time", "timestamp", "url" });
	}

	/**
	 * The code arrives as a string; a null or unparsable value becomes Types.VARCHAR, so "abc"
	 * yields the VARCHAR list, while a parsable code with no entry yields just "string".
	 */
	public static final String[] getCompatibleWebMLTypes(String sqlType) {
		int type = NumberUtils.toInt(sqlType, Types.VARCHAR);
		String[] webmlType = WEBML_TYPES_MAPPING.get(type);
		return webmlType != null ? webmlType : new String[] { "string" };
	}
	
	/**
	 * The leading segments of a dotted path are kept and only the last id is resolved; an id that
	 * does not resolve returns only that last segment, without the prefix.
	 */
	public static String expandAttributeId(final String id, final WRCache wr) throws Exception {
		List<String> temp = new ArrayList<String>();
		String idx = id;
		if(idx.indexOf(".")!=-1){
			String[] pathParts = StringUtils.split(idx, ".");
			idx = pathParts[pathParts.length-1];
			for(int i=0; i<pathParts.length-1; i++){
				temp.add(pathParts[i]);
			}
		}
		Element attribute = getById(idx, wr);
		if (attribute == null) {
			return idx;
		}
		// A simple-derived attribute is followed through the path after "Self." in each
		// derivationQuery, appending its segments until an attribute that is not simple-derived is
		// reached. For example, "r1.a", where a imports "Self.r2.b" and b is plain, expands to
		// "r1.r2.b".
		if (isSimpleDerived(attribute)) {
			Set<String> visitedAttributes = new HashSet<String>();
			while (true) {
				// Revisiting an attribute id throws, which ends a chain that loops back on itself.
				if (visitedAttributes.contains(attribute.valueOf("@id"))) {
					throw new Exception("Circular dependency detected for attribute "
							+ attribute.valueOf("@id"));
				}
				visitedAttributes.add(attribute.valueOf("@id"));
				String derivationQuery = attribute.valueOf("@derivationQuery");
				String[] paths = StringUtils.split(StringUtils.substringAfter(derivationQuery, "Self."), ".");
				for(int i=0; i<paths.length-1; i++){
					temp.add(paths[i]);
				}
				attribute = getById(paths[paths.length-1], wr);
				if(!isSimpleDerived(attribute)){
					temp.add(paths[paths.length-1]);
					break;
				}
			}
		} else {
			temp.add(idx);
		}
		return StringUtils.join(temp, ".");
	}

	public static boolean useOptimizedRelQuery(WRCache wr) {
		return !"true".equals(((Element) wr.getRequired("project"))
				.valueOf("DataModel/@usePureHibernateEntities"));
	}

}
