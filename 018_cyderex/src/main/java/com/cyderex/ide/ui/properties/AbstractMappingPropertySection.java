/*
 * Fills the schema, table and column combo items of a mapping property page from a model element
 * and its database. Each static refresh method chooses between two modes. When DataModelHelper
 * reports the database as refreshed, it lists choices from the live metadata. Otherwise it shows a
 * single disabled entry holding the stored or inherited value. refreshTableItem filters tables by
 * its schema argument, and refreshColumnItem looks up columns by its schema and table arguments.
 * All three make the item non-editable when the project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractMappingPropertySection extends AbstractWebMLPropertySection {
	/**
	 * A null model clears and disables the item. Otherwise the explicit schema is read through
	 * xpath. When a non-database element has none, an inherited schema is resolved into
	 * currentSchema and passed as the item's third setItems argument.
	 */
	public static final void refreshSchemaItem(IMFElement model, IDatabase db, String xpath, ComboPropertyItem item,
			boolean isEditableProject) {
		if (model == null) {
			item.setItems(ArrayUtils.EMPTY_STRING_ARRAY, "", "", "");
			item.setEnabled(false);
		} else {
			String schema = model.valueOf(xpath);
			String currentSchema = "";
			String[] schemas = DataModelHelper.getSchemaNames(db);
			// Web projects take the inherited schema from the @schema of the database whose id is
			// stored in @db:jobDatabase. Other elements ask DataModelHelper for it.
			if (!(model instanceof IDatabase) && schema.equals("")) {
				if (!(model instanceof IWebProject)) {
					currentSchema = DataModelHelper.getCurrentSchema(model, xpath);
				} else {
					IDatabase jobDb = (IDatabase) model.getElementById(model.valueOf("@db:jobDatabase"));
					if (jobDb != null) {
						currentSchema = jobDb.valueOf("@schema");
					}
				}
			}

			// Checked branch by branch, a derived element (non-empty @derivationQuery) never gets
			// an enabled schema combo.
			boolean isDerived = !model.valueOf("@derivationQuery").equals("");
			// Without refreshed metadata the combo is disabled and shows only the explicit or
			// inherited schema. When both are blank, setItems is not called at all.
			if (!DataModelHelper.isDBRefreshed(db)) {
				item.setEnabled(false);
				schema = StringUtils.defaultIfEmpty(schema, currentSchema);
				if (!StringUtils.isBlank(schema)) {
					item.setItems(new String[] { schema }, schema, null, null);
				}
			} else if (!schema.equals("") && ArrayUtils.isEmpty(schemas) && !isDerived) {
				schemas = new String[] { "" };
				item.setItems(schemas, schema, currentSchema, "");
				item.setEnabled(true);
			} else if (ArrayUtils.isEmpty(schemas)) {
				item.setItems(ArrayUtils.EMPTY_STRING_ARRAY, schema, currentSchema, "");
				item.setEnabled(false);
			} else if (!isDerived && (schemas.length > 0 || !schema.equals(""))) {
				schemas = (String[]) ArrayUtils.add(schemas, 0, "");
				item.setItems(schemas, schema, currentSchema, "");
				item.setEnabled(true);
			} else {
				item.setItems(schemas, schema, currentSchema, "");
				item.setEnabled(false);
			}

			if (!isEditableProject) {
				item.setEditable(false);
			}

		}
	}

	public static final void refreshTableItem(IMFElement model, String schema, IDatabase db, DBElementPropertyItem item,
			boolean isEditableProject) {
		if (model == null) {
			item.setItems(ArrayUtils.EMPTY_STRING_ARRAY, "", "", "");
			item.setEnabled(false);
		} else {
			String tableName = model.valueOf("@db:table");
			if (DataModelHelper.isDBRefreshed(db)) {
				IDBMetaData dbMetaData = db.getDBMetaData();
				// An empty schema turns filtering off, so tables of every schema are listed.
				boolean filter = !schema.equals("");
				List<ITable> tables = dbMetaData.getTableList();
				int size = tables.size();
				List<String> names = new ArrayList<>(size + 1);
				List<ITable> editTables = new ArrayList<>(size);
				names.add("");
				Iterator<ITable> tableIterator = tables.iterator();

				while (tableIterator.hasNext()) {
					ITable table = tableIterator.next();
					if (!filter || schema.equals(table.valueOf("@schema"))) {
						names.add(table.valueOf("@name"));
						editTables.add(table);
					}
				}

				// The empty string sorts before any other string, so the blank choice stays first.
				// For example, ORDERS and ACCOUNTS become ["", "ACCOUNTS", "ORDERS"].
				Collections.sort(names);
				// Only when @db:table is blank is the inherited table passed as the third
				// argument; otherwise that argument is "".
				if (StringUtils.isBlank(tableName)) {
					String currentTableName = DataModelHelper.getCurrentTable(model);
					item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY), tableName, currentTableName, "");
				} else {
					item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY), tableName, "", "");
				}

				// editTables holds only the ITable objects that passed the schema filter, in
				// metadata order, not sorted like names.
				item.setElements(editTables, tableName);
				item.setEnabled(model.valueOf("@derivationQuery").equals(""));
			} else {
				// Unrefreshed: the item shows one disabled entry, either the explicit table or the
				// inherited one.
				if (StringUtils.isBlank(tableName)) {
					tableName = DataModelHelper.getCurrentTable(model);
				}

				item.setItems(new String[] { tableName }, tableName, "", "");
				item.setEnabled(false);
			}

			if (!isEditableProject) {
				item.setEditable(false);
			}

		}
	}

	/**
	 * The current column comes from DataModelHelper rather than straight from the attribute. With
	 * refreshed metadata the item lists the sorted column names of tableName in schema, and
	 * derived elements get a disabled item.
	 */
	public static final void refreshColumnItem(IMFElement model, String tableName, String schema, IDatabase db,
			DBElementPropertyItem item, boolean isEditableProject) {
		String colName = DataModelHelper.getCurrentColumn(model, "db:column");
		if (DataModelHelper.isDBRefreshed(db)) {
			IDBMetaData dbMetaData = db.getDBMetaData();
			List<IColumn> cols = DataModelHelper.getColumns(dbMetaData, schema, tableName);
			List<String> names = DataModelHelper.getColumnNames(cols, true);
			Collections.sort(names);
			item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY), colName, "", "");
			item.setElements(cols, colName);
			item.setEnabled(model.valueOf("@derivationQuery").equals(""));
		} else {
			item.setItems(new String[] { colName }, colName, "", "");
			item.setEnabled(false);
		}

		if (!isEditableProject) {
			item.setEditable(false);
		}

	}
}
