/*
 * Pages the rows of a unit. It works out which block the page asks for, computes that block's row
 * range and navigation numbers in scroller, and loads only those rows. The rows come either
 * through a Hibernate query limited to that range or by slicing an iterator read to the end. Each
 * row passes through convertToBean and updateBLOBData, two hooks that subclasses can override.
 * updateContext then puts the block and scroller into the unit bean, while getCurrentKeys and
 * getIndex find the current object by its key values, kept as strings in the page context.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.db.HibernateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.hibernate.Query;

/**
 * Splits the rows of a unit into blocks of "block factor" rows and gives the block asked for
 * by the page parameter "&lt;unit id&gt;.block" (1 = first, default), with the scroller values
 * the page shows: block, blockCount, first, previous, next, last, totalCount, from, to (row
 * numbers from 1) and blocks (the numbers of the blocks around the current one, at most
 * "block window" of them). A block factor of 0 or less gives all rows in one block.
 */
public class ScrollerHelper {

	private final RTXService service;

	private final String entityId;

	private final int blockFactor;

	private final int blockWindow;

	public ScrollerHelper(RTXService service, String entityId, int blockFactor, int blockWindow) {
		this.service = service;
		this.entityId = entityId;
		this.blockFactor = blockFactor;
		this.blockWindow = blockWindow;
	}

	/** A result row as the bean of the unit; the row itself unless overridden. */
	protected Object convertToBean(Object resultRow, RTXService service) throws RTXException {
		return resultRow;
	}

	/** Lets a row bean read its BLOB values. */
	protected void updateBLOBData(Object rowBean, RTXService service) throws RTXException {
		// Without an entity id, the rows are left as they are.
		if (entityId != null) {
			BeanHelper.updateBLOBData(entityId, rowBean, service);
		}
	}

	/** Whether the first row of the block becomes the current object of the unit. */
	public boolean useFirstElementAsCurrent() {
		return false;
	}

	private int requestedBlock(Map pageContext) {
		// A missing or non-numeric <unit id>.block parameter gives 1, and 0 or less becomes 1; a
		// block past the end is cut down later in scroller.
		return Math.max(1, NumberUtils.toInt(BeanHelper.asString(pageContext.get(service.getId() + ".block")), 1));
	}

	/**
	 * The rows of the requested block and the scroller, from a query and its count query.
	 *
	 * @param maxResults the most rows of the whole result, -1 for all
	 */
	public Pair computeBlockData(HibernateService hbService, Query query, Query countQuery, int maxResults,
			Map pageContext, Map sessionContext) throws RTXException {
		Object n = countQuery.uniqueResult();
		// A null count means no rows.
		int total = n == null ? 0 : ((Number) n).intValue();
		if (maxResults > -1) {
			// maxResults caps the total, so the last block stops at that many rows.
			total = Math.min(total, maxResults);
		}
		Map scroller = scroller(total, requestedBlock(pageContext));
		int from = ((Integer) scroller.get("from")).intValue();
		int to = ((Integer) scroller.get("to")).intValue();
		List data = new ArrayList();
		// An empty result gives from 0 and to 0, so the query is not run.
		if (to >= from && total > 0) {
			// Hibernate counts rows from 0, while from counts from 1. Example: block 3 of size 10
			// gives from 21 and to 30, so the query starts at offset 20 and returns at most 10
			// rows.
			query.setFirstResult(from - 1);
			query.setMaxResults(to - from + 1);
			for (Iterator it = query.list().iterator(); it.hasNext();) {
				data.add(bean(it.next()));
			}
		}
		return new Pair(data, scroller);
	}

	/** The rows of the requested block and the scroller, from all rows. */
	public Pair computeBlockData(Iterator rows, Map pageContext, Map sessionContext) throws RTXException {
		List all = new ArrayList();
		// All rows are read into memory to count them; a null iterator means no rows.
		while (rows != null && rows.hasNext()) {
			all.add(rows.next());
		}
		Map scroller = scroller(all.size(), requestedBlock(pageContext));
		int from = ((Integer) scroller.get("from")).intValue();
		int to = ((Integer) scroller.get("to")).intValue();
		List data = new ArrayList();
		// The i > 0 test skips the empty case, where from is 0.
		for (int i = from; i <= to && i > 0; i++) {
			data.add(bean(all.get(i - 1)));
		}
		return new Pair(data, scroller);
	}

	private Object bean(Object row) throws RTXException {
		Object bean = convertToBean(row, service);
		updateBLOBData(bean, service);
		return bean;
	}

	private Map scroller(int total, int block) {
		// A block factor of 0 or less puts every row in one block; taking the max with 1 keeps the
		// size above zero when there are no rows.
		int size = blockFactor > 0 ? blockFactor : Math.max(total, 1);
		// Ceiling division, with at least one block. Example: 95 rows in blocks of 10 give 10
		// blocks; a request for block 12 is cut to 10, giving rows 91 to 95.
		int blockCount = Math.max(1, (total + size - 1) / size);
		block = Math.min(block, blockCount);
		int from = total == 0 ? 0 : (block - 1) * size + 1;
		int to = Math.min(total, block * size);
		// A block window of 0 or less shows every block number.
		int window = blockWindow > 0 ? Math.min(blockWindow, blockCount) : blockCount;
		// Centres the window on the current block without running past either end. Example: with
		// 10 blocks and window 5, block 4 shows 2 to 6, and block 10 shows 6 to 10.
		int start = Math.max(1, Math.min(block - window / 2, blockCount - window + 1));
		int[] blocks = new int[window];
		for (int i = 0; i < window; i++) {
			blocks[i] = start + i;
		}
		Map s = new HashMap();
		s.put("block", new Integer(block));
		s.put("blockCount", new Integer(blockCount));
		s.put("first", new Integer(1));
		// previous and next stay within 1..blockCount, so on the first or last block they point at
		// the block itself.
		s.put("previous", new Integer(Math.max(1, block - 1)));
		s.put("next", new Integer(Math.min(blockCount, block + 1)));
		s.put("last", new Integer(blockCount));
		s.put("totalCount", new Integer(total));
		s.put("from", new Integer(from));
		s.put("to", new Integer(to));
		s.put("blocks", blocks);
		return s;
	}

	/**
	 * Puts the block into the unit bean ("data" as an array, "dataSize", "scroller"); with
	 * {@link #useFirstElementAsCurrent()}, the keys of the first row become the current keys.
	 */
	public void updateContext(List data, Map scroller, Map unitBean, Map pageContext) throws RTXException {
		unitBean.put("data", data.toArray());
		unitBean.put("dataSize", new Integer(data.size()));
		unitBean.put("scroller", scroller);
		// Happens only with the hook on, a non-empty block and an entity: each key attribute of
		// the first row is stored as a string under <unit id>.current.<attribute id>.
		if (useFirstElementAsCurrent() && !data.isEmpty() && entityId != null) {
			ModelService ms = service.getManager().getModelService();
			for (Iterator it = ms.getKeyAttributeIds(entityId).iterator(); it.hasNext();) {
				String attrId = (String) it.next();
				pageContext.put(service.getId() + ".current." + attrId,
						BeanHelper.asString(BeanHelper.getBeanProperty(data.get(0), ms.getAttributeFieldName(attrId), service)));
			}
		}
	}

	/**
	 * The current object of the unit: key field name to the value of "&lt;unit
	 * id&gt;.current.&lt;key attribute id&gt;"; null when a key value is missing.
	 */
	public Map getCurrentKeys(Map pageContext, RTXService service) throws RTXException {
		if (entityId == null) {
			return null;
		}
		// Uses the service argument, not the field, for the manager and the parameter prefix.
		ModelService ms = service.getManager().getModelService();
		Map keys = new HashMap();
		for (Iterator it = ms.getKeyAttributeIds(entityId).iterator(); it.hasNext();) {
			String attrId = (String) it.next();
			String v = BeanHelper.asString(pageContext.get(service.getId() + ".current." + attrId));
			// Any missing key value means there is no current object; an entity without key
			// attributes also gives null.
			if (v == null) {
				return null;
			}
			keys.put(ms.getAttributeFieldName(attrId), v);
		}
		return keys.isEmpty() ? null : keys;
	}

	/**
	 * @return the index of the row with the current keys, -1 if none
	 */
	public int getIndex(Object[] data, Map currentKeys) throws RTXException {
		if (data == null || currentKeys == null) {
			return -1;
		}
		for (int i = 0; i < data.length; i++) {
			boolean match = true;
			for (Iterator it = currentKeys.entrySet().iterator(); it.hasNext() && match;) {
				Map.Entry e = (Map.Entry) it.next();
				// Each key field of the row is compared as a string with the stored value, and
				// ObjectUtils.equals treats two nulls as equal; the first row matching all keys is
				// returned.
				match = ObjectUtils.equals(e.getValue(), BeanHelper.asString(BeanHelper.getBeanProperty(data[i], (String) e.getKey(), service)));
			}
			if (match) {
				return i;
			}
		}
		return -1;
	}
}
