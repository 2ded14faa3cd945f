/*
 * Static helpers that fill the drop-down items of a database mapping: database, schema, table and
 * column. Each reads the stored attribute from the model and builds its value list either from the
 * project's database list or from the database metadata. Enablement depends on whether the
 * database has been refreshed and whether the model carries a derivation query. The schema, table
 * and column helpers take as arguments the database and the schema or table already chosen. Each
 * method ends by making the item non-editable for projects that are not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class DBMappingPropertyHelper {

	private DBMappingPropertyHelper() {
		// Non instantiable
	}

	/**
     * Refresh database drop-down items
     *
     * @param model the model
     * @param dbAttribute the database attribute
     */
    public static final void refreshDatabaseItem(IMFElement model,
    		String dbAttribute, 
    		ComboPropertyItem item, boolean isEditableProject) {
        // A null model leaves the item untouched; otherwise the model must be an IWebMLElement, or
        // the cast fails.
        if (model != null) {
			List<IDatabase> dbs = ((IWebMLElement) model)
					.getWebProject().getDataModel()
					.getDatabaseList();
			int size = dbs.size();
			// One extra slot holds a leading empty entry; with two databases both arrays have
			// three entries, with ids and labels kept at matching indexes.
			String[] values = new String[size + 1];
            String[] labels = new String[size + 1];
            // add empty database
            values[0] = "";
            labels[0] = "";
			for (int i = 0; i < size; i++) {
				values[i + 1] = dbs.get(i).valueOf("@id");
				labels[i + 1] = WebMLElementLabelProvider.INSTANCE.getText(dbs
						.get(i));
			}
            // The selected value is the model's own attribute, read as "@" plus the attribute
            // name.
            item.setItems(values, labels, model.valueOf("@" + dbAttribute), "", "");
            if (!isEditableProject) {
            	item.setEditable(false);
            }
        }
    }
    
    /**
     * Refresh schema drop-down items
     *
     * @param model the model
     * @param schemaAttribute the schema attribute
     */
    public static final void refreshSchemaItem(IMFElement model, String schemaAttribute, 
    		IDatabase db, ComboPropertyItem item, boolean isEditableProject) {
		String schema = model.valueOf("@" + schemaAttribute);
    	String currentSchema = "";

        String[] schemas = DataModelHelper.getSchemaNames(db);
        // Set current schema if not model database
        if (!(model instanceof IDatabase) && schema.equals("")) {
            currentSchema = DataModelHelper.getCurrentSchema(model, "@" + schemaAttribute);
        }
        boolean isDerived = !model.valueOf("@derivationQuery").equals("");
        
        // Before the database is refreshed no schema list is offered: the item is disabled and
        // shows only the stored schema, or the fallback, if either is non-blank.
        if (!DataModelHelper.isDBRefreshed(db)) {
        	item.setEnabled(false);
        	schema = StringUtils.defaultIfEmpty(schema, currentSchema);
        	if (!StringUtils.isBlank(schema)) {
        		item.setItems(new String[] {schema}, schema, null, null);
        	}
        } else if (schema.equals("") || !ArrayUtils.isEmpty(schemas) || isDerived) {
        	// ArrayUtils.isEmpty also treats a null array as empty; the result is an empty,
        	// disabled list.
        	if (ArrayUtils.isEmpty(schemas)) {
        		item.setItems(ArrayUtils.EMPTY_STRING_ARRAY, schema, currentSchema, "");
        		item.setEnabled(false);
        	} else if (isDerived || (schemas.length == 0 && schema.equals(""))) {
                item.setItems(schemas, schema, currentSchema, "");
                item.setEnabled(false);
        	} else {
        		// Otherwise a blank first choice lets the user clear the schema; for example,
        		// schemas {"A","B"} become {"", "A", "B"}.
        		schemas = (String[])ArrayUtils.add(schemas, 0, "");
        		item.setItems(schemas, schema, currentSchema, "");
                item.setEnabled(true);
        	}
        } else {
        	// Reached when a schema is stored, no schemas are known and there is no derivation
        	// query; only a blank choice is offered, so the value can be cleared.
        	schemas = new String[]{""};
            item.setItems(schemas, schema, currentSchema, "");
            item.setEnabled(true);
        }
        
        if (!isEditableProject) {
        	item.setEditable(false);
        }
    }
    
    /**
     * Refresh table drop-down items
     *
     * @param model the model
     * @param tableAttribute the table attribute
     */
    public static final void refreshTableItem(IMFElement model, String tableAttribute,
    		IDatabase db, String schema, 
    		DBElementPropertyItem item, boolean isEditableProject) {
		String tableName = model.valueOf("@" + tableAttribute);
		if (DataModelHelper.isDBRefreshed(db)) {
			IDBMetaData dbMetaData = db.getDBMetaData();
			// An empty schema lists every table; otherwise only tables whose "@schema" matches
			// exactly are listed. schema must not be null.
			boolean filter = !schema.equals("");
			List<ITable> tables = dbMetaData.getTableList();
			int size = tables.size();
			List<String> names = new ArrayList<String>(size+1);
			List<ITable> editTables = new ArrayList<ITable>(size);
			names.add(""); // Add void element
			for (ITable table : tables) {
				if (!filter
						|| schema.equals(table.valueOf("@schema"))) {
					names.add(table.valueOf("@name"));
					editTables.add(table);
				}
			}
			// Sorting keeps the blank entry first, since the empty string orders before any other;
			// editTables keeps metadata order.
			Collections.sort(names);

			// With no stored table name, the computed current table is passed as the third
			// argument; with a stored name, an empty string is passed instead.
			if (StringUtils.isBlank(tableName)) {
				String currentTableName = DataModelHelper.getCurrentTable(model, tableAttribute);
				item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY), tableName, 
						currentTableName, "");
			} else {
				item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY), tableName, 
						"", "");
			}
			
			item.setElements(editTables, tableName);
			boolean isDerivedQueryEmpty = model.valueOf("@derivationQuery").equals("");
			// A table can be picked only when the model has no derivation query.
			item.setEnabled(isDerivedQueryEmpty);
		} else {
			if (StringUtils.isBlank(tableName)) {
				// Without refreshed metadata the only entry is the stored name or, if that is
				// blank, the current table, and the item is disabled.
				tableName = DataModelHelper.getCurrentTable(model, tableAttribute);
			}
			item.setItems(new String[] {tableName}, tableName, "", "");
			item.setEnabled(false);
		}
		if (!isEditableProject) {
			item.setEditable(false);
		}
    }

    /**
     * Refresh column drop-down items
     *
     * @param model the model
     * @param columnAttribute the column attribute
     */
    public static final void refreshColumnItem(IMFElement model, String columnAttribute, 
    		IDatabase db, String schema, String tableName,
    		DBElementPropertyItem item, boolean isEditableProject) {
    	// Unlike the table helper, the column name always comes from
    	// DataModelHelper.getCurrentColumn, not directly from the attribute.
    	String colName = DataModelHelper.getCurrentColumn(model, columnAttribute);
        if (DataModelHelper.isDBRefreshed(db)) {
            IDBMetaData dbMetaData = db.getDBMetaData();
            List<IColumn> cols = DataModelHelper.getColumns(dbMetaData, schema, tableName);
            List<String> names = DataModelHelper.getColumnNames(cols, true);
            // The names are sorted for display, while the column objects passed to setElements
            // keep the order returned by getColumns.
            Collections.sort(names);
            item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY), colName, "", "");
            item.setElements(cols, colName);
            boolean isDerivedQueryEmpty = model.valueOf("@derivationQuery").equals("");
			item.setEnabled(isDerivedQueryEmpty);
        } else {
			item.setItems(new String[] {colName}, colName, "", "");
			item.setEnabled(false);
        }
		if (!isEditableProject) {
			item.setEditable(false);
		}
    }
    
}
