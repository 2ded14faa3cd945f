package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

public class FixDatabaseMetaDataJob extends UIJob {

	private IDatabase db;

	private List<ISchema> schemas;

	/**
	 * Upper-cased schema name mapped to that schema's table names, which keep their metadata case.
	 */
	private Map<String, Set<String>> tableMap;

	/**
	 * Upper-cased "SCHEMA.TABLE" mapped to that table's column names in metadata case; a later
	 * table with the same key replaces the earlier set.
	 */
	private Map<String, Set<String>> columnMap;

	/**
	 * Upper-cased schema name mapped to its sequence names in metadata case.
	 */
	private Map<String, Set<String>> sequences;

	private UpdateDataModelCommand updateCommand;

	public FixDatabaseMetaDataJob(IDatabase db) {
		super("Fixing the project model");
		this.db = db;
	}

	public IStatus runInUIThread(IProgressMonitor monitor) {
		try {
			fixMetaData(monitor);
		} catch (Exception e) {
			Display display = Workbenches.getActiveShell().getDisplay();
			if (!display.isDisposed()) {
				display.syncExec(new Runnable() {
					public void run() {
						ExceptionDialog.openException(Workbenches.getActiveShell(), "Fix Database Metadata Problems",
								"An exception occurred fixing database metadata", e);
					}
				});
			}
		}
		if (monitor.isCanceled()) {
			return new Status(IStatus.CANCEL, "com.cyderex.ide.ui", 0, "", null);
		}
		return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
	}

	public void fixMetaData(IProgressMonitor monitor) {
		// Without a root element or metadata there is nothing to compare against, so the model is
		// left untouched.
		if (db.getRootElement() == null) {
			return;
		}
		IDBMetaData dbMetaData = db.getDBMetaData();
		if (dbMetaData == null) {
			return;
		}

		updateCommand = new UpdateDataModelCommand(db.getRootElement());

		schemas = dbMetaData.getSchemaList();

		tableMap = new HashMap<String, Set<String>>();
		columnMap = new HashMap<String, Set<String>>();
		for (ITable table : db.getDBMetaData().getTableList()) {
			String schema = table.valueOf("@schema");
			String tableName = table.valueOf("@name");

			// For example, tables "Users" in schema "app" and "Orders" in schema "App" both go
			// into one set under key "APP".
			Set<String> tables = tableMap.get(schema.toUpperCase());
			if (tables == null) {
				tables = new HashSet<String>();
			}
			tables.add(tableName);
			tableMap.put(schema.toUpperCase(), tables);

			Set<String> columns = new HashSet<String>();
			for (IColumn column : table.getColumnList()) {
				String columnName = column.valueOf("@name");
				columns.add(columnName);
			}
			// For example, "app" and "Users" give the key "APP.USERS".
			String key = schema + "." + tableName;
			columnMap.put(key.toUpperCase(), columns);
		}

		sequences = new HashMap<String, Set<String>>();
		for (ISequence seq : db.getDBMetaData().getSequenceList()) {
			String schema = seq.valueOf("@schema");
			String seqName = seq.valueOf("@name");

			Set<String> schemaSequences = sequences.get(schema.toUpperCase());
			if (schemaSequences == null) {
				schemaSequences = new HashSet<String>();
			}
			schemaSequences.add(seqName);
			sequences.put(schema.toUpperCase(), schemaSequences);
		}

		// The database and the web project carry schema names too, under "schema" and
		// "db:jobSchema".
		fixSchema(db);
		fixSchema(db.getWebProject());
		for (IEntity entity : DataModelHelper.getEntities(db)) {
			fixSchema(entity);
			fixTable(entity);
			IGeneralization gen = entity.getGeneralization();
			if (gen != null) {
				for (IJoinColumn jc : gen.getJoinColumnList()) {
					fixJoinColumn(jc);
				}
			}
			for (IAttribute attribute : entity.getAttributeList()) {
				fixTable(attribute);
				fixColumn(attribute);
				for (IJoinColumn jc : attribute.getJoinColumnList()) {
					fixJoinColumn(jc);
				}
				// Only key attributes have their sequence name checked.
				if ("true".equals(attribute.valueOf("@key"))) {
					fixSequence(attribute);
				}
			}

		}
		for (IRelationship rel : DataModelHelper.getRelationship(db)) {
			fixSchema(rel);
			fixTable(rel);
			IRelationshipRole role1 = rel.getRelationshipRole1();
			IRelationshipRole role2 = rel.getRelationshipRole2();
			for (IJoinColumn jc : role1.getJoinColumnList()) {
				fixJoinColumn(jc);
			}
			for (IJoinColumn jc : role2.getJoinColumnList()) {
				fixJoinColumn(jc);
			}
		}

		// Changes were already applied by setAttributeValue, so executing the command only closes
		// the operation session and makes it undoable; with no edit domain the changes stay in
		// place but cannot be undone.
		if (!updateCommand.isEmpty()) {
			MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(db);
			if (editDomain != null) {
				editDomain.getCommandStack().execute(updateCommand);
			}
		}
	}

	/**
	 * Unlike the other fix methods, an unmatched name is replaced with an empty string: "PUBLIC"
	 * with metadata schema "public" becomes "public", while "foo" with no match becomes "". An
	 * empty name with no match is left as is.
	 */
	private void fixSchema(IMFElement element) {
		String attrName = null;
		if (element instanceof IDatabase) {
			attrName = "schema";
		} else if (element instanceof IWebProject) {
			attrName = "db:jobSchema";
		} else {
			attrName = "db:schema";
		}
		String schemaName = element.valueOf("@" + attrName);
		String newSchemaName = "";
		for (ISchema schema : schemas) {
			if (schemaName.equalsIgnoreCase(schema.valueOf("@name"))) {
				newSchemaName = schema.valueOf("@name");
				break;
			}
		}
		if (!schemaName.equals(newSchemaName)) {
			updateCommand.setAttributeValue(element, attrName, newSchemaName);
		}
	}

	/**
	 * A blank table name is skipped. A name with no case-insensitive match, or a schema with no
	 * known tables, leaves the value unchanged.
	 */
	private void fixTable(IMFElement element) {
		String tableName = element.valueOf("@db:table");
		if (StringUtils.isBlank(tableName)) {
			return;
		}
		String schema = DataModelHelper.getCurrentSchema(element);
		String newTableName = tableName;
		Set<String> tables = tableMap.get(schema.toUpperCase());
		if (tables == null || tables.isEmpty()) {
			return;
		}
		for (String t : tables) {
			if (tableName.equalsIgnoreCase(t)) {
				newTableName = t;
				break;
			}
		}
		if (!tableName.equals(newTableName)) {
			updateCommand.setAttributeValue(element, "db:table", newTableName);
		}
	}

	/**
	 * The lookup key uses the attribute's current schema and table; for example, "user_id" under
	 * "public.users" becomes "USER_ID" if the metadata lists that column under "PUBLIC.USERS".
	 */
	private void fixColumn(IAttribute attribute) {
		String columnName = attribute.valueOf("@db:column");
		if (StringUtils.isBlank(columnName)) {
			return;
		}
		String key = DataModelHelper.getCurrentSchema(attribute) + "." + DataModelHelper.getCurrentTable(attribute);
		String newColumnName = columnName;
		Set<String> columns = columnMap.get(key.toUpperCase());
		if (columns == null || columns.isEmpty()) {
			return;
		}
		for (String c : columns) {
			if (columnName.equalsIgnoreCase(c)) {
				newColumnName = c;
				break;
			}
		}
		if (!newColumnName.equals(columnName)) {
			updateCommand.setAttributeValue(attribute, "db:column", newColumnName);
		}
	}

	private void fixJoinColumn(IJoinColumn jc) {
		String columnName = jc.valueOf("@name");
		if (StringUtils.isBlank(columnName)) {
			return;
		}
		// Join columns under a generalization or relationship role take their table from the
		// owning entity or relationship one level up. Under an attribute, the attribute's current
		// table is used, which may be inherited from the entity.
		IMFElement tableHolder = jc.getParentElement();
		if (tableHolder instanceof IGeneralization) {
			tableHolder = tableHolder.getParentElement();
		} else if (tableHolder instanceof IRelationshipRole) {
			tableHolder = tableHolder.getParentElement();
		}
		// A join column with no resolvable owner has no table to check against and is skipped.
		if (tableHolder == null) {
			return;
		}
		String key = DataModelHelper.getCurrentSchema(tableHolder) + "." + DataModelHelper.getCurrentTable(tableHolder);
		String newColumnName = columnName;
		Set<String> columns = columnMap.get(key.toUpperCase());
		if (columns == null || columns.isEmpty()) {
			return;
		}
		for (String c : columns) {
			if (columnName.equalsIgnoreCase(c)) {
				newColumnName = c;
				break;
			}
		}
		if (!newColumnName.equals(columnName)) {
			updateCommand.setAttributeValue(jc, "name", newColumnName);
		}
	}

	/**
	 * A change is recorded only when a metadata sequence differs from the model name in case
	 * alone; unmatched names are kept.
	 */
	private void fixSequence(IAttribute attribute) {
		String sequenceName = attribute.valueOf("@db:sequenceName");
		if (StringUtils.isBlank(sequenceName)) {
			return;
		}

		String schema = DataModelHelper.getCurrentSchema(attribute);
		Set<String> schemaSequences = sequences.get(schema.toUpperCase());
		if (schemaSequences == null || schemaSequences.isEmpty()) {
			return;
		}
		for (String s : schemaSequences) {
			if (s.equalsIgnoreCase(sequenceName) && !s.equals(sequenceName)) {
				updateCommand.setAttributeValue(attribute, "db:sequenceName", s);
				break;
			}
		}
	}

	/**
	 * Holds paired operations for each change. Redo replays them in the order they were applied
	 * and undo replays the inverses in reverse order, so repeated edits to one attribute unwind
	 * back to its first value.
	 */
	public class UpdateDataModelCommand extends AbstractMFCommand {

		private List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();

		private List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

		public UpdateDataModelCommand(IMFElement rootElem) {
			super(rootElem);
			setLabel("Fix Database Mapping");
		}

		@Override
		public void execute() {
			endOperationSession();
		}

		@Override
		public final void redo() {
			for (IMFOperation op : redoOperations) {
				op.execute();
			}
			endOperationSession();
		}

		@Override
		public final void undo() {
			for (IMFOperation op : undoOperations) {
				op.execute();
			}
			endOperationSession();
		}

		/**
		 * The old value is read before the new one is applied, so the undo operation restores it.
		 * For example, changing "users" to "USERS" records a redo setting "USERS" and an undo
		 * setting "users".
		 */
		public void setAttributeValue(IMFElement element, String attr, String value) {
			String oldValue = element.valueOf("@" + attr);
			SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, attr, value, rootElem);
			SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, attr, oldValue, rootElem);
			redoOperations.add(redoSetAttr);
			// undo operations are kept in reverse order of application
			undoOperations.add(0, undoSetAttr);
			redoSetAttr.execute();
		}

		/**
		 * Returns true until the first setAttributeValue call, since both lists grow together.
		 */
		public boolean isEmpty() {
			if (undoOperations.isEmpty() && redoOperations.isEmpty()) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Uses the class object as the job family, so the job can be found or cancelled by passing
	 * FixDatabaseMetaDataJob.class to the Eclipse job manager.
	 */
	public boolean belongsTo(Object family) {
		return getClass().equals(family);
	}

}
