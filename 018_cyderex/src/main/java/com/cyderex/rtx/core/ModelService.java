/*
 * Indexes the model descriptor once, at construction: entities, their attributes, roles, site
 * views, areas and session parameters, each keyed by its id attribute. Lookups then read XML
 * attributes of those elements. Entity lookups through entity() throw IllegalArgumentException for
 * unknown ids, while the property getters built on prop() return null instead. Inheritance follows
 * "extends", so attribute, key and role queries include super entities. A few methods read
 * attributes or children of the root element, and getUserCount opens a Hibernate session to count
 * rows.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The application's model as the runtime needs it, read from the descriptor of the service
 * "_model":
 *
 * <pre>
 * &lt;Model defaultFileEncoding="UTF-8" homePage="page1" bpm="false"&gt;
 *   &lt;Entity id="ent1" name="Product" class="app.Product" database="db1" extends="ent0"&gt;
 *     &lt;Attribute id="att1" name="oid" field="oid" type="integer" key="true"/&gt;
 *     &lt;Attribute id="att3" name="picture" type="blob" storageType="file" refField="picture"/&gt;
 *   &lt;/Entity&gt;
 *   &lt;Role id="role1" name="category" field="category" source="ent1" target="ent2" inverse="role2" maxCard="1"/&gt;
 *   &lt;SiteView id="sv1" name="Public" home="page1" protected="false" urlName="public"/&gt;
 *   &lt;Area id="area1" name="Admin" defaultPage="page7" protected="true" urlName="admin"/&gt;
 *   &lt;SessionParameter id="sp1" name="language" entity=""/&gt;
 * &lt;/Model&gt;
 * </pre>
 *
 * Each model element is found by its id; the properties the callers ask for are the XML
 * attributes of the element.
 */
public class ModelService extends AbstractService {

	/**
	 * The LinkedHashMaps keep descriptor order, which getEntityIds, getSiteViewIds and the other
	 * id lists return; attributes and attributeEntity are used only for lookups.
	 */
	private final Map entities = new LinkedHashMap();

	private final Map attributes = new HashMap();

	/**
	 * Maps an attribute id to the entity that declares it, not to a sub entity that inherits it.
	 */
	private final Map attributeEntity = new HashMap();

	private final Map roles = new LinkedHashMap();

	private final Map siteViews = new LinkedHashMap();

	private final Map areas = new LinkedHashMap();

	private final Map sessionParams = new LinkedHashMap();

	/**
	 * The only collection changed after construction; the getter hands out this same set, and code
	 * iterating it must synchronize on it as for any Collections.synchronizedSet.
	 */
	private final Set globalPreservedParameters = Collections.synchronizedSet(new LinkedHashSet());

	public ModelService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		for (Iterator it = descr.elements("Entity").iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			entities.put(e.attributeValue("id"), e);
			for (Iterator it2 = e.elements("Attribute").iterator(); it2.hasNext();) {
				Element a = (Element) it2.next();
				// Attribute ids are indexed model-wide, so two entities declaring the same id keep
				// only the later one; index() treats duplicate ids the same way.
				attributes.put(a.attributeValue("id"), a);
				attributeEntity.put(a.attributeValue("id"), e.attributeValue("id"));
			}
		}
		index(descr, "Role", roles);
		index(descr, "SiteView", siteViews);
		index(descr, "Area", areas);
		index(descr, "SessionParameter", sessionParams);
	}

	private static void index(Element descr, String name, Map map) {
		for (Iterator it = descr.elements(name).iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			map.put(e.attributeValue("id"), e);
		}
	}

	private static String prop(Map map, String id, String property) {
		Element e = (Element) map.get(id);
		return e == null ? null : e.attributeValue(property);
	}

	private Element entity(String entityId) {
		Element e = (Element) entities.get(entityId);
		if (e == null) {
			throw new IllegalArgumentException("Unknown entity '" + entityId + "'");
		}
		return e;
	}

	/* entities */

	public List getEntityIds() {
		return new ArrayList(entities.keySet());
	}

	public String getEntityProperty(String entityId, String property) {
		return prop(entities, entityId, property);
	}

	public String getEntityClassName(String entityId) {
		return entity(entityId).attributeValue("class");
	}

	public Class getEntityClass(String entityId) throws RTXException {
		String className = getEntityClassName(entityId);
		try {
			// The thread's context class loader is used when set, else this class's loader;
			// passing true runs the class's static initialisers.
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader() != null
					? Thread.currentThread().getContextClassLoader() : getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RTXException("Class of entity '" + entityId + "' not found: " + className, e);
		}
	}

	public String getDatabaseId(String entityId) {
		return entity(entityId).attributeValue("database");
	}

	/** The entity, then its super entities ("extends"), nearest first. */
	public List getAncestorEntityIdsAndSelf(String entityId) {
		List ids = new ArrayList();
		// The contains check stops on an "extends" cycle: with ent1 extends ent2 and ent2 extends
		// ent1, the result is [ent1, ent2]. An unknown super entity id throws from entity().
		for (String id = entityId; id != null && !ids.contains(id); id = entity(id).attributeValue("extends")) {
			ids.add(id);
		}
		return ids;
	}

	/** The attributes of the entity and of its super entities. */
	public List getAttributeIds(String entityId) {
		List ids = new ArrayList();
		for (Iterator it = getAncestorEntityIdsAndSelf(entityId).iterator(); it.hasNext();) {
			// Attributes come entity by entity, the entity's own first and then each ancestor's,
			// each in descriptor order.
			for (Iterator it2 = entity((String) it.next()).elements("Attribute").iterator(); it2.hasNext();) {
				ids.add(((Element) it2.next()).attributeValue("id"));
			}
		}
		return ids;
	}

	public List getKeyAttributeIds(String entityId) {
		List ids = new ArrayList();
		for (Iterator it = getAttributeIds(entityId).iterator(); it.hasNext();) {
			String attId = (String) it.next();
			// Only key="true" marks a key attribute.
			if ("true".equals(getAttributeProperty(attId, "key"))) {
				ids.add(attId);
			}
		}
		return ids;
	}

	public List getKeyAttributeFieldNames(String entityId) {
		return toFieldNames(getKeyAttributeIds(entityId));
	}

	/* attributes */

	/** The entity the attribute belongs to. */
	public String getEntityId(String attributeId) {
		return (String) attributeEntity.get(attributeId);
	}

	public String getAttributeProperty(String attributeId, String property) {
		return prop(attributes, attributeId, property);
	}

	/** The bean property of the attribute: "field", else its name. */
	public String getAttributeFieldName(String attributeId) {
		String field = getAttributeProperty(attributeId, "field");
		return field != null ? field : getAttributeProperty(attributeId, "name");
	}

	public Class getAttributeJavaType(String attributeId) {
		return BeanHelper.getJavaClass(getAttributeProperty(attributeId, "type"));
	}

	/** The property holding the name (or file path) of a BLOB: "refField", else the field. */
	public String getBLOBRefFieldName(String attributeId) {
		String f = getAttributeProperty(attributeId, "refField");
		return f != null ? f : getAttributeFieldName(attributeId);
	}

	/** The property holding the bytes of a BLOB stored in the database: "binaryField". */
	public String getBLOBBinaryFieldName(String attributeId) {
		String f = getAttributeProperty(attributeId, "binaryField");
		// Without binaryField the bytes property is the field name plus "Blob", e.g. field
		// "picture" gives "pictureBlob".
		return f != null ? f : getAttributeFieldName(attributeId) + "Blob";
	}

	public String getCLOBFieldName(String attributeId) {
		String f = getAttributeProperty(attributeId, "clobField");
		return f != null ? f : getAttributeFieldName(attributeId);
	}

	/** Attribute ids to their field names, roles to their role field names. */
	public List toFieldNames(List attributeIds) {
		List names = new ArrayList();
		for (Iterator it = attributeIds.iterator(); it.hasNext();) {
			String id = (String) it.next();
			// An id not among the attributes is taken as a role; an id that is neither gives null
			// from the role lookup.
			names.add(attributes.containsKey(id) ? getAttributeFieldName(id) : getRoleFieldName(id));
		}
		return names;
	}

	/**
	 * Paths of ids ("role1.att2", parts joined by the separator) to paths of field names, each
	 * part turned into its field name as {@link #toFieldNames(List)} does.
	 */
	public List toFieldNames(List idPaths, String separator) {
		List names = new ArrayList();
		for (Iterator it = idPaths.iterator(); it.hasNext();) {
			// The separator is split on as a set of characters and empty parts are dropped, but it
			// is joined back whole; with the sample model, "role1.att1" becomes "category.oid".
			String[] parts = StringUtils.split((String) it.next(), separator);
			names.add(StringUtils.join(toFieldNames(Arrays.asList(parts)), separator));
		}
		return names;
	}

	/** Output parameters are named by attribute ids or by field names; ids become field names. */
	public String getTransformedParameterName(String name) {
		return attributes.containsKey(name) ? getAttributeFieldName(name) : name;
	}

	/* relationship roles */

	public String getRoleProperty(String roleId, String property) {
		return prop(roles, roleId, property);
	}

	public String getRoleFieldName(String roleId) {
		String field = getRoleProperty(roleId, "field");
		return field != null ? field : getRoleProperty(roleId, "name");
	}

	public List toRoleFieldNames(List roleIds) {
		List names = new ArrayList();
		for (Iterator it = roleIds.iterator(); it.hasNext();) {
			names.add(getRoleFieldName((String) it.next()));
		}
		return names;
	}

	public String getInverseRoleId(String roleId) {
		return getRoleProperty(roleId, "inverse");
	}

	/** The roles whose source is the entity or one of its super entities. */
	public List getOutgoingRoleIds(String entityId) {
		List ancestors = getAncestorEntityIdsAndSelf(entityId);
		List ids = new ArrayList();
		for (Iterator it = roles.values().iterator(); it.hasNext();) {
			Element r = (Element) it.next();
			// A role is outgoing when its source is the entity or any ancestor, so sub entities
			// inherit their super entities' roles.
			if (ancestors.contains(r.attributeValue("source"))) {
				ids.add(r.attributeValue("id"));
			}
		}
		return ids;
	}

	/** The inverses of the outgoing roles of the entity: the roles that point at it. */
	public List getInverseRoleIds(String entityId) {
		List ids = new ArrayList();
		for (Iterator it = getOutgoingRoleIds(entityId).iterator(); it.hasNext();) {
			// Roles without an "inverse" attribute are skipped, so this list can be shorter than
			// the outgoing roles.
			String inv = getInverseRoleId((String) it.next());
			if (inv != null) {
				ids.add(inv);
			}
		}
		return ids;
	}

	/* site views, areas, session parameters */

	public List getSiteViewIds() {
		return new ArrayList(siteViews.keySet());
	}

	public boolean isSiteView(String id) {
		return siteViews.containsKey(id);
	}

	public boolean isArea(String id) {
		return areas.containsKey(id);
	}

	public String getSiteViewProperty(String id, String property) {
		return prop(siteViews, id, property);
	}

	public String getAreaProperty(String id, String property) {
		return prop(areas, id, property);
	}

	public String getHomePageBySiteView(String siteViewId) {
		return getSiteViewProperty(siteViewId, "home");
	}

	public String getDefaultPageByArea(String areaId) {
		return getAreaProperty(areaId, "defaultPage");
	}

	public String getHomePage() {
		return getDescriptor().attributeValue("homePage");
	}

	/** The site views and areas marked protected="true": id to name. */
	public Map getProtectedModules() {
		Map modules = new LinkedHashMap();
		for (Iterator it = siteViews.values().iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			// Site views go in before areas; an area with the same id as a site view replaces the
			// name but keeps the earlier position.
			if ("true".equals(e.attributeValue("protected"))) modules.put(e.attributeValue("id"), e.attributeValue("name"));
		}
		for (Iterator it = areas.values().iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			if ("true".equals(e.attributeValue("protected"))) modules.put(e.attributeValue("id"), e.attributeValue("name"));
		}
		return modules;
	}

	public String getURLName(String moduleId) {
		// A site view's urlName wins over an area with the same id.
		String n = getSiteViewProperty(moduleId, "urlName");
		return n != null ? n : getAreaProperty(moduleId, "urlName");
	}

	/** The site view or area whose URL name is given. */
	public String getModuleId(String urlName) {
		for (Iterator it = siteViews.values().iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			// The first matching site view is returned before any area is tried; a null urlName
			// throws NullPointerException.
			if (urlName.equals(e.attributeValue("urlName"))) return e.attributeValue("id");
		}
		for (Iterator it = areas.values().iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			if (urlName.equals(e.attributeValue("urlName"))) return e.attributeValue("id");
		}
		return null;
	}

	public List getSessionParamIds() {
		return new ArrayList(sessionParams.keySet());
	}

	/** The names of the session parameters. */
	public Set getSessionParamNames() {
		Set names = new LinkedHashSet();
		for (Iterator it = sessionParams.values().iterator(); it.hasNext();) {
			names.add(((Element) it.next()).attributeValue("name"));
		}
		return names;
	}

	public String getSessionParameterProperty(String id, String property) {
		return prop(sessionParams, id, property);
	}

	public Set getGlobalPreservedParameters() {
		return globalPreservedParameters;
	}

	public void addGlobalPreservedParameter(String name) {
		globalPreservedParameters.add(name);
	}

	/** The page shown when the module (site view or area) is protected: "loginPage" of the module, else of the model. */
	public String getLoginPage(String moduleId, ModuleContext moduleContext) {
		return modulePage(moduleId, "loginPage");
	}

	/** The page shown for errors in the module: "errorPage" of the module, else of the model. */
	public String getErrorPage(String moduleId, ModuleContext moduleContext) {
		return modulePage(moduleId, "errorPage");
	}

	private String modulePage(String moduleId, String property) {
		// Lookup order is site view, then area, then the model root; a null moduleId goes straight
		// to the root attribute. The ModuleContext argument plays no part.
		String p = moduleId == null ? null : getSiteViewProperty(moduleId, property);
		if (p == null && moduleId != null) p = getAreaProperty(moduleId, property);
		return p != null ? p : getDescriptor().attributeValue(property);
	}

	/** Whether the web-service port mapped to the path (Port children: path, secure) asks for HTTPS. */
	public boolean isPortSecureByPath(String path) {
		for (Iterator it = getDescriptor().elements("Port").iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			// Only the first Port with a matching path decides; no match means not secure.
			if (path.equals(p.attributeValue("path"))) {
				return "true".equals(p.attributeValue("secure"));
			}
		}
		return false;
	}

	/** Whether the page URLs carry the application URL fragments ("urlFragments"). */
	public boolean useURLFragments() {
		return "true".equals(getDescriptor().attributeValue("urlFragments"));
	}

	/** The fragments of the application part of the URLs ("applicationURLFragments", "/"-separated). */
	public String[] getApplicationURLFragments() {
		String f = getDescriptor().attributeValue("applicationURLFragments");
		return f == null ? new String[0] : org.apache.commons.lang.StringUtils.split(f, '/');
	}

	/** The keyword URLs of the application; null when it uses none ("keywordSeparator" unset). */
	public KeywordHelper getKeywordHelper() {
		String sep = getDescriptor().attributeValue("keywordSeparator");
		// An empty keywordSeparator counts as missing, and each call builds a new KeywordHelper.
		return sep == null || sep.length() == 0 ? null : new KeywordHelper(sep);
	}

	/** The checksum the generator wrote for the model ("crc", Base64). */
	public String getCRC() {
		return getDescriptor().attributeValue("crc");
	}

	/** The model's counts (units, pages, ...) as the generator wrote them: the attributes of the Statistics child. */
	public Map getStatistics() {
		Map m = new LinkedHashMap();
		Element st = getDescriptor().element("Statistics");
		if (st != null) {
			for (Iterator it = st.attributes().iterator(); it.hasNext();) {
				org.dom4j.Attribute a = (org.dom4j.Attribute) it.next();
				m.put(a.getName(), a.getValue());
			}
		}
		return m;
	}

	/**
	 * The number of users (objects of the entity "User"); -1 when it cannot be counted.
	 */
	public int getUserCount() {
		// Without an entity whose id is "User" the count is 0 and no database is touched; -1 comes
		// only from a failure below.
		if (!entities.containsKey("User")) {
			return 0;
		}
		org.hibernate.Session s = null;
		try {
			com.cyderex.rtx.db.HibernateService hb = com.cyderex.rtx.db.HibernateService.get(getDatabaseId("User"), this);
			// The session opened here is closed in the finally block whether the count succeeds or
			// throws.
			s = hb.getSessionFactory().openSession();
			// in a transaction of its own, ended before the connection goes back to the pool (left open, it kept the
			// table's lock)
			org.hibernate.Transaction tx = s.beginTransaction();
			// The query counts instances of the entity's class name, and a null result reads as 0.
			Object n = s.createQuery("select count(*) from " + getEntityClassName("User")).uniqueResult();
			tx.commit();
			return n == null ? 0 : ((Number) n).intValue();
		} catch (Exception e) {
			logError("Could not count the users", e);
			return -1;
		} finally {
			if (s != null) s.close();
		}
	}

	public boolean isBPMBased() {
		return "true".equals(getDescriptor().attributeValue("bpm"));
	}

	/** Whether SOAP faults returned to request-response units are logged ("logSOAPFault"). */
	public boolean isLogSOAPFault() {
		return "true".equals(getDescriptor().attributeValue("logSOAPFault"));
	}

	public String getDefaultFileEncoding() {
		String enc = getDescriptor().attributeValue("defaultFileEncoding");
		// Falls back to UTF-8 when the model sets no defaultFileEncoding.
		return enc != null ? enc : "UTF-8";
	}
}
