/*
 * Filters the objects of one virtual entity by condition elements whose values come from the local
 * context. evaluate loads every object of the entity, keeps those that pass matches, then sorts
 * and cuts the result. matches tests the prepended AND conditions first, then the selector's own
 * conditions joined by AND or OR. A condition whose parameter has no non-blank value is skipped in
 * matching; isEmptyPolicyApplicable reports when a non-implied condition lacks a value.
 */
package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Chooses instances of a virtual entity (see {@link VirtualEntityTable}) by the conditions of a
 * selector descriptor:
 * <pre>
 * &lt;Selector booleanOperator="and|or"&gt;
 *   &lt;KeyCondition id="kcond1" implied="false"/&gt;
 *   &lt;AttributesCondition id="acond1" attributes="att1 att2" predicate="eq" ignoreCase="false" implied="false"/&gt;
 *   &lt;RelationshipRoleCondition id="rcond1" role="rel1" implied="false"/&gt;
 * &lt;/Selector&gt;
 * </pre>
 * The value of a condition is the context parameter named by its "param" attribute, else
 * "&lt;unit id&gt;.&lt;condition id&gt;"; an array matches when any of its values does. A key
 * condition compares the key attribute, a role condition the key of the objects connected
 * through the role, an attributes condition any of its attributes with the predicate (eq, neq,
 * gt, gteq, lt, lteq, contains, notContains, beginsWith, endsWith). A condition without value is
 * left out when implied ("implied" is not "false"); when it is not implied, the empty policy
 * applies: the unit shows no data and the selector is not evaluated.
 */
public class Selector {

	private final String entityId;

	/**
	 * Used for the default parameter prefix and for the model service lookups in tests; evaluate
	 * is given its own service for loading the table.
	 */
	private final RTXService service;

	/**
	 * True only for booleanOperator "or"; a null selector or any other value joins conditions with
	 * AND.
	 */
	private final boolean or;

	/** Conditions always joined with AND, first. */
	private final List andConditions = new ArrayList();

	/**
	 * Every child element of the selector, whatever its name; names other than KeyCondition and
	 * RelationshipRoleCondition are tested as attribute conditions.
	 */
	private final List conditions = new ArrayList();

	public Selector(Element selector, String entityId, RTXService service) throws RTXException {
		this.entityId = entityId;
		this.service = service;
		this.or = selector != null && "or".equals(selector.attributeValue("booleanOperator"));
		if (selector != null) {
			for (Iterator it = selector.elements().iterator(); it.hasNext();) {
				conditions.add(it.next());
			}
		}
	}

	public void prependAndCondition(Element condition, String entityId, RTXService service) {
		// Inserting at index 0 makes the last prepended condition the first one tested.
		andConditions.add(0, condition);
	}

	public boolean hasConditions() {
		return !conditions.isEmpty() || !andConditions.isEmpty();
	}

	private String param(Element cond) {
		String p = cond.attributeValue("param");
		// Example: service id "unit7" and condition id "kcond1" give the parameter "unit7.kcond1".
		return p != null ? p : service.getId() + "." + cond.attributeValue("id");
	}

	private static boolean implied(Element cond) {
		// A missing implied attribute counts as implied; only the exact text "false" makes a
		// condition required.
		return !"false".equals(cond.attributeValue("implied"));
	}

	/** The names of the context parameters the conditions read. */
	public List getParameters() {
		List l = new ArrayList();
		for (Iterator it = all().iterator(); it.hasNext();) {
			l.add(param((Element) it.next()));
		}
		return l;
	}

	private List all() {
		List l = new ArrayList(andConditions);
		l.addAll(conditions);
		return l;
	}

	public boolean isEmptyPolicyApplicable(Map localContext, Map sessionContext) {
		for (Iterator it = all().iterator(); it.hasNext();) {
			Element cond = (Element) it.next();
			if (!implied(cond) && values(cond, localContext) == null) {
				return true;
			}
		}
		return false;
	}

	/** The non-blank values of the condition's parameter, or null. */
	private List values(Element cond, Map localContext) {
		Object v = localContext.get(param(cond));
		// A single value, an array and a Collection are all reduced to an array; a missing
		// parameter becomes an array holding null, which the filter then drops.
		Object[] a = v instanceof Object[] ? (Object[]) v : v instanceof Collection ? ((Collection) v).toArray()
				: new Object[] { v };
		List l = new ArrayList();
		for (int i = 0; i < a.length; i++) {
			if (!BeanHelper.isNullOrEmptyString(a[i])) {
				l.add(a[i]);
			}
		}
		// Example: {"", "5"} gives ["5"], while an all-blank array gives null, the same as a
		// missing parameter.
		return l.isEmpty() ? null : l;
	}

	public List evaluate(Map localContext, Map sessionContext, int maxResults, RTXService service) throws RTXException {
		return evaluate(localContext, sessionContext, maxResults, null, service);
	}

	public List evaluate(Map localContext, Map sessionContext, int maxResults, Comparator comparator,
			RTXService service) throws RTXException {
		List result = new ArrayList();
		// The table is built with the service passed to this method, not the one given to the
		// constructor.
		for (Iterator it = new VirtualEntityTable(entityId, sessionContext, service).getObjects().iterator(); it.hasNext();) {
			Object row = it.next();
			if (matches(row, localContext, sessionContext)) {
				result.add(row);
			}
		}
		if (comparator != null) {
			Collections.sort(result, comparator);
		}
		// A negative maxResults means no limit; the cut is made after sorting, so a limit of 10 on
		// 25 sorted rows keeps the first 10, copied out of the sublist.
		return maxResults >= 0 && result.size() > maxResults ? new ArrayList(result.subList(0, maxResults)) : result;
	}

	private boolean matches(Object row, Map localContext, Map sessionContext) throws RTXException {
		for (Iterator it = andConditions.iterator(); it.hasNext();) {
			Boolean b = test((Element) it.next(), row, localContext, sessionContext);
			if (b != null && !b.booleanValue()) {
				return false;
			}
		}
		boolean tested = false;
		for (Iterator it = conditions.iterator(); it.hasNext();) {
			Boolean b = test((Element) it.next(), row, localContext, sessionContext);
			if (b == null) {
				continue;
			}
			tested = true;
			if (or && b.booleanValue()) {
				return true;
			}
			if (!or && !b.booleanValue()) {
				return false;
			}
		}
		// With OR, reaching here means no tested condition held, so the row passes only if every
		// condition was skipped; with AND, every tested condition held. Example: OR with one false
		// and one skipped condition rejects the row.
		return !or || !tested;
	}

	/** Null when the condition has no value (left out). */
	private Boolean test(Element cond, Object row, Map localContext, Map sessionContext) throws RTXException {
		List values = values(cond, localContext);
		if (values == null) {
			return null;
		}
		ModelService ms = service.getManager().getModelService();
		String name = cond.getName();
		if ("KeyCondition".equals(name)) {
			return Boolean.valueOf(keyIn(row, entityId, values, ms));
		}
		if ("RelationshipRoleCondition".equals(name)) {
			String roleId = cond.attributeValue("role");
			String target = ms.getRoleProperty(roleId, "target");
			// A new table is built for each row tested by a role condition.
			VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, service);
			for (Iterator it = table.getConnectedObjects(row, roleId).iterator(); it.hasNext();) {
				// Connected objects are matched on the key of the role's target entity.
				if (keyIn(it.next(), target, values, ms)) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
		}
		// Any attribute matching any value is enough; a condition with no attributes attribute at
		// all gives FALSE.
		String predicate = StringUtils.defaultIfEmpty(cond.attributeValue("predicate"), "eq");
		boolean ignoreCase = "true".equals(cond.attributeValue("ignoreCase"));
		String[] attrs = StringUtils.split(cond.attributeValue("attributes"));
		for (int i = 0; attrs != null && i < attrs.length; i++) {
			Object v = BeanHelper.getBeanProperty(row, ms.getAttributeFieldName(attrs[i]), service);
			for (Iterator it = values.iterator(); it.hasNext();) {
				if (compare(v, it.next(), ms.getAttributeJavaType(attrs[i]), predicate, ignoreCase)) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	private boolean keyIn(Object object, String entity, List values, ModelService ms) throws RTXException {
		// Only the first key attribute of the entity is compared.
		String keyAttr = (String) ms.getKeyAttributeIds(entity).get(0);
		Object key = BeanHelper.getBeanProperty(object, ms.getAttributeFieldName(keyAttr), service);
		for (Iterator it = values.iterator(); it.hasNext();) {
			if (compare(key, it.next(), ms.getAttributeJavaType(keyAttr), "eq", false)) {
				return true;
			}
		}
		return false;
	}

	private static boolean compare(Object v, Object param, Class type, String predicate, boolean ignoreCase) {
		if (v == null) {
			// A null property satisfies only the negative predicates neq and notContains.
			return "neq".equals(predicate) || "notContains".equals(predicate);
		}
		if ("contains".equals(predicate) || "notContains".equals(predicate) || "beginsWith".equals(predicate)
				|| "endsWith".equals(predicate) || v instanceof String) {
			String s = v.toString(), p = param.toString();
			if (ignoreCase) {
				s = s.toLowerCase();
				p = p.toLowerCase();
			}
			if ("contains".equals(predicate)) return s.indexOf(p) >= 0;
			if ("notContains".equals(predicate)) return s.indexOf(p) < 0;
			if ("beginsWith".equals(predicate)) return s.startsWith(p);
			if ("endsWith".equals(predicate)) return s.endsWith(p);
			return test(s.compareTo(p), predicate);
		}
		// Example: an Integer property 10 and the parameter "9" with type Integer convert to 9, so
		// gt holds, where text order would put "10" first.
		Object typed = type != null && !type.isInstance(param) ? ConvertUtils.convert(param.toString(), type) : param;
		if (!(v instanceof Comparable) || !v.getClass().isInstance(typed)) {
			// Values that are not Comparable, or whose converted parameter is of another class,
			// fall back to comparing text.
			return test(v.toString().compareTo(param.toString()), predicate);
		}
		return test(((Comparable) v).compareTo(typed), predicate);
	}

	private static boolean test(int c, String predicate) {
		if ("neq".equals(predicate)) return c != 0;
		if ("gt".equals(predicate)) return c > 0;
		if ("gteq".equals(predicate)) return c >= 0;
		if ("lt".equals(predicate)) return c < 0;
		if ("lteq".equals(predicate)) return c <= 0;
		// eq and any unknown predicate mean equality.
		return c == 0;
	}
}
