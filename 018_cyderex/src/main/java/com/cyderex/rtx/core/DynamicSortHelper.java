/*
 * Keeps the sort attributes of one index unit and, for each request, turns the stored criteria and
 * the clicked attribute into the current order. computeNewSortCriteria must run first, because it
 * writes "<unit id>.currentSortCriteria" into the page context. current reads that entry for
 * updateSortProperties, for the query expander and for the row comparator. The same order is
 * therefore applied either by rewriting the query's order by or by comparing row beans in memory.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.db.IQueryTextExpander;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * The order of the rows of an index unit, which the user may change by clicking a sortable
 * ("dynamic") attribute. The page parameter "&lt;unit id&gt;.sortCriteria" holds the current
 * order ("att2:descending|att1:ascending"), "&lt;unit id&gt;.sortAttribute" the attribute
 * clicked; clicking the first attribute again turns its order round. At most "sort attributes
 * number" criteria are kept. Without criteria, the attributes that are not dynamic give the
 * order in which they were added.
 */
public class DynamicSortHelper {

	private static final class SortAttribute {
		final String id;
		final String expression;
		final boolean descending;
		final boolean ignoreCase;
		final boolean dynamic;

		SortAttribute(String id, String expression, String order, boolean ignoreCase, boolean dynamic) {
			this.id = id;
			this.expression = expression;
			// Only "descending" or "desc", in any case, reverse the order; anything else,
			// including null, is ascending.
			this.descending = "descending".equalsIgnoreCase(order) || "desc".equalsIgnoreCase(order);
			this.ignoreCase = ignoreCase;
			this.dynamic = dynamic;
		}
	}

	private static final Pattern ORDER_BY = Pattern.compile("(?i)\\border\\s+by\\b");

	private final RTXService service;

	/**
	 * Insertion order gives the default order. Adding an id again replaces its settings but keeps
	 * its first position.
	 */
	private final Map attributes = new LinkedHashMap();

	private int sortAttributesNumber = 1;

	public DynamicSortHelper(RTXService service) {
		this.service = service;
	}

	public void setSortAttributesNumber(int n) {
		// Values below 1 become 1, so at least one criterion is always kept.
		this.sortAttributesNumber = Math.max(1, n);
	}

	public void addSortAttribute(String attributeId, String expression, String order, boolean dynamic) {
		addSortAttribute(attributeId, expression, order, false, dynamic);
	}

	public void addSortAttribute(String attributeId, String expression, String order, boolean ignoreCase,
			boolean dynamic) {
		attributes.put(attributeId, new SortAttribute(attributeId, StringUtils.trim(expression), order, ignoreCase, dynamic));
	}

	private String key(String name) {
		// Keys are scoped to the unit, e.g. unit "idx1" reads "idx1.sortCriteria".
		return service.getId() + "." + name;
	}

	/** The criteria of the request: attribute id to "ascending" / "descending", first one first. */
	private Map parse(String criteria) {
		Map m = new LinkedHashMap();
		// Entries naming no known attribute are dropped, and any order other than exactly
		// "descending" becomes "ascending". With only att1 known, "x:descending|att1:foo" gives
		// {att1=ascending}. A null string yields no parts and an empty map.
		String[] parts = StringUtils.split(criteria, '|');
		for (int i = 0; parts != null && i < parts.length; i++) {
			String id = StringUtils.substringBefore(parts[i], ":");
			if (attributes.containsKey(id)) {
				m.put(id, "descending".equals(StringUtils.substringAfter(parts[i], ":")) ? "descending" : "ascending");
			}
		}
		return m;
	}

	private static String format(Map criteria) {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = criteria.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (sb.length() > 0) sb.append('|');
			sb.append(e.getKey()).append(':').append(e.getValue());
		}
		return sb.toString();
	}

	/** Works out the order of this request from the criteria and the attribute clicked. */
	public void computeNewSortCriteria(Map pageContext) {
		Map old = parse(BeanHelper.asString(pageContext.get(key("sortCriteria"))));
		String clicked = BeanHelper.asString(pageContext.get(key("sortAttribute")));
		Map criteria = new LinkedHashMap();
		SortAttribute a = clicked == null ? null : (SortAttribute) attributes.get(clicked);
		if (a != null && a.dynamic) {
			String order;
			// Example: with old criteria "att2:descending|att1:ascending", clicking att2 (already
			// first) turns it to ascending. Clicking att1 starts it with its configured order
			// instead.
			if (!old.isEmpty() && clicked.equals(old.keySet().iterator().next())) {
				order = "ascending".equals(old.get(clicked)) ? "descending" : "ascending";
			} else {
				order = a.descending ? "descending" : "ascending";
			}
			criteria.put(clicked, order);
		}
		// The rest of the old order fills in behind the clicked attribute until there are
		// sortAttributesNumber entries; with 2 and the att1 click above, the result is att1
		// followed by att2:descending. A click on a non-dynamic or unknown attribute leaves just
		// the old order, cut to that size.
		for (Iterator it = old.entrySet().iterator(); it.hasNext() && criteria.size() < sortAttributesNumber;) {
			Map.Entry e = (Map.Entry) it.next();
			if (!criteria.containsKey(e.getKey())) {
				criteria.put(e.getKey(), e.getValue());
			}
		}
		// Stored as a map rather than a string, for current to read.
		pageContext.put(key("currentSortCriteria"), criteria);
	}

	private List current(Map pageContext) {
		// The ids that computeNewSortCriteria writes come through parse, so each one matches a
		// known attribute.
		Map criteria = (Map) pageContext.get(key("currentSortCriteria"));
		List l = new ArrayList();
		if (criteria != null && !criteria.isEmpty()) {
			for (Iterator it = criteria.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				SortAttribute a = (SortAttribute) attributes.get(e.getKey());
				// Copies the attribute with the requested order and leaves the configured one
				// untouched for later requests.
				l.add(new SortAttribute(a.id, a.expression, (String) e.getValue(), a.ignoreCase, a.dynamic));
			}
		} else {
			// Without criteria, every non-dynamic attribute is used in the order it was added,
			// each with its configured order.
			for (Iterator it = attributes.values().iterator(); it.hasNext();) {
				SortAttribute a = (SortAttribute) it.next();
				if (!a.dynamic) l.add(a);
			}
		}
		return l;
	}

	/** Puts the order into the bean: sortCriteria, sortAttribute, currentSorting, sortMask. */
	public void updateSortProperties(Map unitBean, Map pageContext) {
		Map mask = new HashMap();
		Map criteria = new LinkedHashMap();
		for (Iterator it = current(pageContext).iterator(); it.hasNext();) {
			SortAttribute a = (SortAttribute) it.next();
			String order = a.descending ? "descending" : "ascending";
			mask.put(a.id, order);
			criteria.put(a.id, order);
		}
		String s = format(criteria);
		unitBean.put("sortCriteria", s);
		// Example: att2:descending then att1:ascending give sortCriteria
		// "att2:descending|att1:ascending", sortAttribute "att2" and currentSorting
		// "att2:descending". With no order, all three are empty strings and the mask is empty.
		unitBean.put("sortAttribute", criteria.isEmpty() ? "" : criteria.keySet().iterator().next());
		unitBean.put("currentSorting", StringUtils.substringBefore(s, "|"));
		unitBean.put("sortMask", mask);
	}

	/** Puts the current order in front of the "order by" of a query (or adds one). */
	public IQueryTextExpander getQueryTextExpander(Map localContext, Map sessionContext) {
		// The order is fixed when the expander is built, so computeNewSortCriteria must already
		// have run for this request.
		final List order = current(localContext);
		return new IQueryTextExpander() {
			public String expand(String queryText) {
				if (order.isEmpty()) {
					return queryText;
				}
				StringBuffer terms = new StringBuffer();
				for (Iterator it = order.iterator(); it.hasNext();) {
					SortAttribute a = (SortAttribute) it.next();
					if (terms.length() > 0) terms.append(", ");
					terms.append(a.ignoreCase ? "lower(" + a.expression + ")" : a.expression).append(a.descending ? " desc" : " asc");
				}
				// The terms go right after the first "order by" found (case-insensitive, whole
				// words), and the query's own terms then act as tie-breakers: "select * from t
				// order by id" with "lower(name) asc" gives "select * from t order by lower(name)
				// asc, id".
				Matcher m = ORDER_BY.matcher(queryText);
				if (m.find()) {
					return queryText.substring(0, m.end()) + " " + terms + "," + queryText.substring(m.end());
				}
				return queryText + " order by " + terms;
			}
		};
	}

	/** Orders row beans as the current order says (field names: the sort expressions). */
	public Comparator getRowComparator(Map localContext, Map sessionContext) {
		final List order = current(localContext);
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				for (Iterator it = order.iterator(); it.hasNext();) {
					SortAttribute a = (SortAttribute) it.next();
					try {
						Object v1 = BeanHelper.getBeanProperty(o1, a.expression, service);
						Object v2 = BeanHelper.getBeanProperty(o2, a.expression, service);
						if (a.ignoreCase && v1 instanceof String && v2 instanceof String) {
							v1 = ((String) v1).toLowerCase();
							v2 = ((String) v2).toLowerCase();
						}
						// Nulls sort before any value when ascending and after it when descending.
						// Non-null values are cast to Comparable, so both must be of types that
						// compare with each other.
						int c = v1 == null ? (v2 == null ? 0 : -1) : v2 == null ? 1 : ((Comparable) v1).compareTo(v2);
						// The first attribute that differs decides; on a tie the next attribute is
						// compared.
						if (c != 0) return a.descending ? -c : c;
					} catch (RTXException e) {
						// compare cannot throw checked exceptions, so a failed property lookup
						// surfaces unchecked.
						throw new IllegalStateException(e.getMessage(), e);
					}
				}
				return 0;
			}
		};
	}
}
