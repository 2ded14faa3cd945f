/*
 * Gives virtual-entity units two list helpers: a row comparator built from SortAttribute elements,
 * and duplicate removal on the fields named in DistinctAttributes. In both, attribute ids are
 * turned into bean field names through the model service.
 */
package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DynamicSortHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Base of the units that work on virtual entities (see {@link VirtualEntityTable} and
 * {@link Selector}). Sort order: &lt;SortAttribute attribute="att1" order="ascending|descending"/&gt;
 * elements (the text, when given, is the field path); duplicates: the field names of the
 * attributes listed in the descriptor's &lt;DistinctAttributes&gt; (space separated ids).
 */
public abstract class AbstractVDBService extends AbstractDBService {

	public AbstractVDBService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	protected java.util.Comparator createComparator(List sortAttributes) {
		ModelService ms = getManager().getModelService();
		DynamicSortHelper helper = new DynamicSortHelper(this);
		// The helper is given at least one sort slot even when no SortAttribute is listed.
		helper.setSortAttributesNumber(Math.max(1, sortAttributes.size()));
		for (Iterator it = sortAttributes.iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String attId = e.attributeValue("attribute");
			// Non-empty element text overrides the attribute's field name as the sort expression.
			String expr = StringUtils.defaultIfEmpty(e.getTextTrim(), ms.getAttributeFieldName(attId));
			helper.addSortAttribute(attId, expr, e.attributeValue("order"), "true".equals(e.attributeValue("ignoreCase")), false);
		}
		return helper.getRowComparator(new java.util.HashMap(), null);
	}

	/** The field names the rows must differ in, or null when the descriptor asks for none. */
	protected List getDistinctFieldNames(Element descr) {
		// split gives null for a missing element and an empty array for blank text; both mean no
		// distinct check. Example: "att1 att2" yields the two field names in that order.
		String[] ids = StringUtils.split(descr.elementTextTrim("DistinctAttributes"));
		if (ids == null || ids.length == 0) {
			return null;
		}
		List names = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			names.add(getManager().getModelService().getAttributeFieldName(ids[i]));
		}
		return names;
	}

	/** Keeps the first of the rows that have the same values of the fields. */
	protected void removeDuplicates(List data, List fieldNames) throws RTXException {
		Set seen = new HashSet();
		for (Iterator it = data.iterator(); it.hasNext();) {
			// The first row with given property values stays; later equal rows are removed through
			// the iterator, so the list must allow removal. Example: rows with x = 1, 2, 1 keep
			// the first two.
			if (!seen.add(BeanHelper.getBeanProperties(it.next(), fieldNames, this))) {
				it.remove();
			}
		}
	}
}
