/*
 * Built once per query descriptor, it resolves the entity, database, outputs and input parameters
 * in the constructor, then runs the query on a session the caller supplies and never opens or ends
 * one itself. list, iterate and firstResult all go through list(session, maxResults, ...), which
 * converts rows with toMap when outputs exist. isEmptyPolicyApplicable is a separate check made
 * before querying, and getCountQuery derives a count from the same HQL.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Reads the rows of a unit from its query descriptor (see {@link QueryHelper}). The entity is
 * the attribute "entity" of the query (or of its parent); the database is the entity's. With
 * Output children, each row becomes a map from output name to value; without, list and
 * iterate give the objects the query returns.
 * <p>
 * Empty policy: when an input that is not implied ("implied" is not "true") has no value in
 * the context, the unit shows no data and the query is not run.
 */
public class DataProvider {

	/**
	 * One Output child: name is the map key used in toMap, and id is only reported by
	 * getOutputIds.
	 */
	public static final class Output {
		public final String id;
		public final String name;

		Output(Element e) {
			this.id = e.attributeValue("id");
			this.name = e.attributeValue("name");
		}
	}

	private final Element queryElem;

	private final RTXService service;

	private final String entityId;

	private final HibernateService hbService;

	private final List outputs = new ArrayList();

	private final Set parameters = new LinkedHashSet();

	public DataProvider(Element queryElem, RTXService service) throws RTXException {
		this.queryElem = queryElem;
		this.service = service;
		String e = queryElem.attributeValue("entity");
		// Falls back to the trimmed text of the parent's Entity child; with neither present,
		// entityId stays null.
		if (e == null && queryElem.getParent() != null) {
			e = queryElem.getParent().elementTextTrim("Entity");
		}
		this.entityId = e;
		String db = queryElem.attributeValue("database");
		// A database attribute on the query overrides the entity's database taken from the model
		// service.
		if (db == null) {
			db = service.getManager().getModelService().getDatabaseId(entityId);
		}
		this.hbService = HibernateService.get(db, service);
		for (Iterator it = queryElem.elements("Output").iterator(); it.hasNext();) {
			outputs.add(new Output((Element) it.next()));
		}
		for (Iterator it = queryElem.elements("Input").iterator(); it.hasNext();) {
			// The LinkedHashSet keeps the Input order and drops a param that is named twice.
			parameters.add(((Element) it.next()).attributeValue("param"));
		}
		// The query text is read here once and the result is not kept; getQuery reads it again on
		// every call.
		QueryHelper.getQueryText(queryElem, service);
	}

	public String getEntityId() {
		return entityId;
	}

	public HibernateService getHibernateService() {
		return hbService;
	}

	/** The context keys the query reads. */
	public Set getParameters() {
		return parameters;
	}

	public List getOutputs() {
		return outputs;
	}

	public List getOutputIds() {
		List ids = new ArrayList();
		for (int i = 0; i < outputs.size(); i++) {
			ids.add(((Output) outputs.get(i)).id);
		}
		return ids;
	}

	public List getOutputNames() {
		List names = new ArrayList();
		for (int i = 0; i < outputs.size(); i++) {
			names.add(((Output) outputs.get(i)).name);
		}
		return names;
	}

	public boolean isEmptyPolicyApplicable(Map localContext, Map sessionContext) {
		for (Iterator it = queryElem.elements("Input").iterator(); it.hasNext();) {
			Element input = (Element) it.next();
			// Example: with inputs a (implied="true") and b, a context where b is "" gives true
			// and the query is skipped, while b = 5 gives false; a missing a never counts.
			if (!"true".equals(input.attributeValue("implied"))
					&& BeanHelper.isNullOrEmptyString(BeanHelper.asObject(localContext.get(input.attributeValue("param"))))) {
				return true;
			}
		}
		return false;
	}

	/** Subclasses give an expander to change the HQL text (e.g. the sort order). */
	protected IQueryTextExpander getQueryTextExpander(Map localContext, Map sessionContext) throws RTXException {
		// By default there is no expander, so getQuery uses the descriptor's HQL unchanged.
		return null;
	}

	public Query getQuery(Session session, Map localContext, Map sessionContext) throws RTXException {
		return QueryHelper.createQuery(QueryHelper.getQueryText(queryElem, service), queryElem,
				getQueryTextExpander(localContext, sessionContext), session, localContext, service);
	}

	/**
	 * The query counting the rows: the HQL of a CountHQL child, else "select count(*)" over the
	 * from clause of the query (an "order by" is dropped).
	 */
	public Query getCountQuery(Session session, Map localContext, Map sessionContext) throws RTXException {
		String text = queryElem.elementTextTrim("CountHQL");
		if (text == null) {
			String hql = QueryHelper.getQueryText(queryElem, service);
			// Words match case-insensitively on word boundaries, so "fromDate" does not count as
			// "from", and "order by" needs exactly one space.
			int from = indexOfWord(hql, "from");
			int order = indexOfWord(hql, "order by");
			// Example: "select e from Emp e where e.d = :d order by e.n" gives "select count(*)
			// from Emp e where e.d = :d ". With no "order by", the tail from "from" onward is
			// kept; with no "from" (index -1), the whole text follows the count.
			text = "select count(*) " + (order > from ? hql.substring(from, order) : hql.substring(Math.max(from, 0)));
		}
		// No expander is passed here, so changes an expander makes to getQuery's HQL never reach
		// the count query.
		return QueryHelper.createQuery(text, queryElem, null, session, localContext, service);
	}

	private static int indexOfWord(String hql, String word) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\b" + word + "\\b").matcher(hql);
		return m.find() ? m.start() : -1;
	}

	public long getCount(Session session, Map localContext, Map sessionContext) throws RTXException {
		Object n = getCountQuery(session, localContext, sessionContext).uniqueResult();
		// A null count result is read as 0.
		return n == null ? 0 : ((Number) n).longValue();
	}

	public List list(Session session, Map localContext, Map sessionContext) throws RTXException {
		// -1 is passed on as maxResults to QueryHelper.list.
		return list(session, -1, localContext, sessionContext);
	}

	public List list(Session session, int maxResults, Map localContext, Map sessionContext) throws RTXException {
		List rows = QueryHelper.list(getQuery(session, localContext, sessionContext), maxResults);
		// Without outputs, the rows come back as the query returns them and are not described as
		// beans here.
		if (outputs.isEmpty()) {
			return rows;
		}
		List result = new ArrayList(rows.size());
		for (Iterator it = rows.iterator(); it.hasNext();) {
			result.add(toMap(it.next()));
		}
		return result;
	}

	public Iterator iterate(Session session, Map localContext, Map sessionContext) throws RTXException {
		return list(session, localContext, sessionContext).iterator();
	}

	public Iterator iterate(Session session, int maxResults, Map localContext, Map sessionContext) throws RTXException {
		return list(session, maxResults, localContext, sessionContext).iterator();
	}

	public Map firstResult(Session session, Map localContext, Map sessionContext) throws RTXException {
		List l = list(session, 1, localContext, sessionContext);
		// With outputs the row is already a Map, which toMap returns unchanged; without outputs
		// the object is described as a bean. So firstResult always yields a Map or null.
		return l.isEmpty() ? null : toMap(l.get(0));
	}

	/**
	 * A row of the query as a map from output name to value. A row of one value goes under
	 * the first output; without outputs, an entity object is described by its properties.
	 */
	public Map toMap(Object resultRow) throws RTXException {
		if (resultRow instanceof Map) {
			// Maps pass through unchanged, so calling toMap on a row that was already converted
			// does no harm.
			return (Map) resultRow;
		}
		Map map = new HashMap();
		if (outputs.isEmpty()) {
			map.putAll(BeanHelper.describeBean(resultRow, service));
			return map;
		}
		// Values and outputs pair by position, and extras on either side are dropped. Example:
		// outputs x and y with the row [1, 2, 3] give {x=1, y=2}; a single value 7 gives {x=7}.
		Object[] values = resultRow instanceof Object[] ? (Object[]) resultRow : new Object[] {resultRow};
		for (int i = 0; i < outputs.size() && i < values.length; i++) {
			map.put(((Output) outputs.get(i)).name, values[i]);
		}
		return map;
	}
}
