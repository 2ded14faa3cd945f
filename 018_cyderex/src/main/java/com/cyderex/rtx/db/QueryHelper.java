/*
 * Turns a descriptor's Query element into a Hibernate Query and runs it. expandHQLQuery takes the
 * HQL text and lets an optional expander rewrite it. It then binds each Input whose id appears
 * among the query's named parameters. list, iterate and firstResult run a query built this way.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Builds and runs the HQL queries of the descriptors. A query element holds the HQL text
 * and its inputs:
 *
 * <pre>
 * &lt;Query entity="ent1"&gt;
 *   &lt;HQL&gt;select p.oid, p.name from app.Product p where p.price &gt; :minPrice&lt;/HQL&gt;
 *   &lt;Input id="minPrice" param="unit3.price" type="decimal" implied="false"/&gt;
 *   &lt;Output id="att1" name="oid"/&gt;
 *   &lt;Output id="att2" name="name"/&gt;
 * &lt;/Query&gt;
 * </pre>
 *
 * An input is bound to the named parameter @id with the value of the context key @param,
 * converted to @type; a value with several elements is bound as a parameter list.
 */
public final class QueryHelper {

	/**
	 * Only static methods, so no instances are made.
	 */
	private QueryHelper() {
	}

	/**
	 * Creates the query of the element with its inputs bound from the local context.
	 *
	 * @param expander changes the HQL text first (may be null)
	 */
	public static Query expandHQLQuery(Element queryElem, IQueryTextExpander expander, Session session,
			Map localContext, Map sessionContext, RTXService service) throws RTXException {
		return createQuery(getQueryText(queryElem, service), queryElem, expander, session, localContext, service);
	}

	static String getQueryText(Element queryElem, RTXService service) throws RTXException {
		Element hql = queryElem.element("HQL");
		if (hql == null) {
			RTXException e = new RTXException("Missing HQL in query " + queryElem.getUniquePath());
			e.setService(service);
			throw e;
		}
		// Whitespace around the HQL text in the descriptor is trimmed.
		return hql.getTextTrim();
	}

	static Query createQuery(String text, Element queryElem, IQueryTextExpander expander, Session session,
			Map localContext, RTXService service) throws RTXException {
		if (expander != null) {
			// Expanded before logging and parsing, so the logged text is the one that runs.
			text = expander.expand(text);
		}
		if (service.getLog().isDebugEnabled()) {
			service.logDebug("HQL: " + text);
		}
		Query query = session.createQuery(text);
		// The names that actually occur in the final HQL.
		List named = java.util.Arrays.asList(query.getNamedParameters());
		for (Iterator it = queryElem.elements("Input").iterator(); it.hasNext();) {
			Element input = (Element) it.next();
			String id = input.attributeValue("id");
			// Inputs absent from the text are skipped, so binding them cannot fail in Hibernate.
			if (!named.contains(id)) {
				continue;
			}
			Class type = BeanHelper.getJavaClass(input.attributeValue("type"));
			Object value = localContext.get(input.attributeValue("param"));
			Object[] values = BeanHelper.asObjectArray(value);
			// Several values bind as a list, e.g. ["3","5"] with type integer bind 3 and 5; one
			// value or none binds as a single parameter.
			if (values != null && values.length > 1) {
				Object[] converted = new Object[values.length];
				for (int i = 0; i < values.length; i++) {
					converted[i] = convert(values[i], type);
				}
				query.setParameterList(id, converted);
			} else {
				query.setParameter(id, convert(BeanHelper.asObject(value), type));
			}
		}
		return query;
	}

	private static Object convert(Object value, Class type) {
		// Null and values already of the right type pass unchanged; others are converted from
		// their string form.
		if (value == null || type.isInstance(value)) {
			return value;
		}
		return ConvertUtils.convert(value.toString(), type);
	}

	/**
	 * @param maxResults the most rows to read; -1 (or less) for all
	 */
	public static List list(Query query, int maxResults) {
		// Zero is also applied and gives no rows; -1 or less leaves the limit unset.
		if (maxResults > -1) {
			query.setMaxResults(maxResults);
		}
		return query.list();
	}

	public static Iterator iterate(Query query) {
		// Reads the whole result into memory rather than using Hibernate's lazy iterate.
		return query.list().iterator();
	}

	/**
	 * @return the first row, null when there is none
	 */
	public static Object firstResult(Query query) {
		// Changes the limit on the query itself, so the same Query returns at most one row later
		// too.
		query.setMaxResults(1);
		List l = query.list();
		return l.isEmpty() ? null : l.get(0);
	}
}
