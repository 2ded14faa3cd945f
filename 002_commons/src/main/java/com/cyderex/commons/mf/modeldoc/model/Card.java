/*
 * Builds a "Card" XML element that describes a table: named columns in insertion order, and rows
 * whose cells each belong to one column key. Callers must register columns first, with addColumn
 * or generateColumns, and then add rows and cells, because addCell rejects unregistered keys.
 * Subclasses choose the concrete cell type through createCell. When rendering, the card walks its
 * rows and each row walks its cells in column order, and card, row and cell each return null when
 * nothing below them produced an element.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;

public abstract class Card extends AbstractClassHolderContainer implements IDivContent {

	/******************************************************************************************/
	public final class Row extends AbstractModelDocElement {

		/**
		 * Holds at most one cell per column key, which addCell enforces; HashSet order is
		 * arbitrary, so createElement sorts before output.
		 */
		private Set<Cell> cells = new HashSet<Cell>();

		private Row(IModelDocContext modelDocContext) {
			super(modelDocContext);
		}

		public Cell addCell(String columnKey, String className) {
			// The key must already be a card column, and a row may hold only one cell per column;
			// either violation fails an Assert.
			Assert.isTrue(getColumnKeys().contains(columnKey), "Invalid column key '" + columnKey + "'");
			for (Cell cell: cells) {
				Assert.isTrue(!cell.columnKey.equals(columnKey), "Already added cell with column key '" + columnKey + "'");
			}
			Cell cell = createCell(columnKey, className, modelDocContext);
			cells.add(cell);
			return cell;
		}

		@Override
		public final Element createElement() {
			Element row = DocumentHelper.createElement("Row");
			boolean something = false;

			// Sorts a copy by each cell's key position in the column list: with columns [A, B, C]
			// and cells for C and A, the output order is A then C. No index is -1 because addCell
			// accepts only registered keys.
			List<Cell> cellsList = new ArrayList<Cell>(cells);
			Collections.sort(cellsList, new Comparator<Cell>() {

				@Override
				public int compare(Cell o1, Cell o2) {
					List<String> keys = getColumnKeys();
					return keys.indexOf(o1.columnKey) - keys.indexOf(o2.columnKey); 
				}
			});
			for (Cell cell: cellsList) {
				Element cellElement = cell.createElement();
				if (cellElement != null) {
					row.add(cellElement);
					something = true;
				}
			}

			// A row whose cells all rendered null is left out, which lets the card tell whether
			// any row had content.
			if (!something) {
				return null;
			}
			return row;
		}

	}

	/******************************************************************************************/
	public final String name;
	/**
	 * Maps each key to its title and keeps insertion order, which sets both the order of the
	 * Column elements and the cell sort order.
	 */
	private final ListOrderedMap columns = new ListOrderedMap();
	private boolean hideCardHeader;
	private List<Row> rows = new ArrayList<Row>();

	/******************************************************************************************/
	public Card(String name, String className, IModelDocContext modelDocContext) {
		super(className, modelDocContext);
		this.name = StringUtils.defaultString(name);
	}

	/******************************************************************************************/
	public final String addColumn(String key) {
		// The key doubles as the column label.
		return addColumn(key, key);
	}

	public final String addColumn(String key, String title) {
		Assert.isTrue(!StringUtils.isBlank(key), "Invalid blank column key");
		Assert.isTrue(!getColumnKeys().contains(key), "Already used column key'" + key + "'");
		this.columns.put(key, title);
		return key;
	}

	public void setHideCardHeader(boolean hideCardHeader) {
		this.hideCardHeader = hideCardHeader;
	}
	
	/**
	 * Adds keys Column0 to Column(count-1), so count 3 gives Column0, Column1 and Column2. Zero
	 * adds nothing and returns an empty array, and an assertion fails if any of these keys is
	 * already registered.
	 */
	public final String[] generateColumns(int count) {
		Assert.isTrue(count>=0, "Invalid columns count "+count);
		String[] columns = new String[count];
		for(int i=0;i<count;i++) {
			String key = "Column"+i;
			columns[i] = key;
			addColumn(key);
		}
		return columns;
	}
	
	/******************************************************************************************/
	public final List<String> getColumnKeys() {
		// Returns a copy, so callers cannot change the registered columns through it.
		return new ArrayList<String>(columns.keyList());
	}

	/******************************************************************************************/
	public final Row addRow() {
		Row row = new Row(modelDocContext);
		rows.add(row);
		return row;
	}

	/******************************************************************************************/
	@Override
	public final Element createElement() {
		Element card = DocumentHelper.createElement("Card");
		if (!StringUtils.isEmpty(name)) {
			card.addAttribute("name", name);
		}
		if(hideCardHeader) {
			card.addAttribute("hideCardHeader", "true");
		}
		appendClassName(card);
		boolean something = false;
		// Column headers are always written, but they are discarded if no row renders, because the
		// card then returns null.
		for (Object key : columns.asList()) {
			String title = (String) columns.get(key);
			Element column = DocumentHelper.createElement("Column");
			column.addAttribute("key", (String) key);
			column.addAttribute("label", title);
			card.add(column);
		}

		for (Row row: rows) {
			Element rowElement = row.createElement();
			if (rowElement != null) {
				card.add(rowElement);
				something = true;
			}
		}

		if (!something) {
			return null;
		}
		return card;
	}

	/******************************************************************************************/
	public abstract Cell createCell(String columnKey, String className, IModelDocContext modelDocContext);
}
