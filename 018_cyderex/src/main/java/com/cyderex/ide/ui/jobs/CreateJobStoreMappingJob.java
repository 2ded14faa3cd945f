/*
 * Builds a Quartz job-store SQL script for the database and hands it to the inherited
 * SQL-executing job. run first resolves the job schema, asking the user through selectJobSchema
 * when neither the project nor the database supplies one. It then checks the schema's cached
 * metadata for the prefixed job tables and asks before replacing any that exist. It prepends DROP
 * statements for those tables to the database type's bundled template and fills in the schema and
 * prefix placeholders. The result is written to a temporary file and to a timestamped copy under
 * DBScripts, and the temporary file is queued in sqlFilePaths before super.run executes it.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.db.DBConstants;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dialogs.SchemaSelectionDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class CreateJobStoreMappingJob extends ExecuteSQLJob {

	private static final String MAIN_TASK = "Creating Job Store Mapping";

	public CreateJobStoreMappingJob(final IDatabase db) {
		super(MAIN_TASK, db);
	}

	/**
	 * Returns CANCEL_STATUS without running any SQL when metadata is missing, when the user
	 * cancels the schema choice or declines the replacement, or when either file cannot be
	 * written; otherwise the status comes from super.run.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		IDBType dbType = DBPlugin.getDefault().getDBConfig()
				.getDBTypeByName(db.valueOf("@type"));
		try {
			monitor.beginTask("Preparing the Job Store Mapping SQL script", 100);
			IDBMetaData metaData = db.getDBMetaData();
			if (metaData == null) {
				return Status.CANCEL_STATUS;
			}
			IWebProject webProject = db.getWebProject();
			// A non-empty project-level @db:jobSchema wins over the database's @schema.
			String jobSchema = StringUtils.defaultIfEmpty(webProject.valueOf("@db:jobSchema"), db.valueOf("@schema"));
			if (StringUtils.isBlank(jobSchema)) {
				// selectJobSchema stores the chosen schema on the project, not in a return value,
				// so it is read back from the project attribute afterwards.
				if (!selectJobSchema(db)) {
					return Status.CANCEL_STATUS;
				}
				jobSchema = webProject.valueOf("@db:jobSchema");
			}
			monitor.worked(20);
			// The prefix defaults to QRTZ_ when the project leaves @db:jobTablePrefix empty; its
			// case is adjusted later to suit the database type.
			String tablePrefix = StringUtils.defaultIfEmpty(webProject.valueOf("@db:jobTablePrefix"), "QRTZ_");

			List<String> tablesFound = new ArrayList<String>();
			Map<String, Object> pars = new HashMap<String, Object>();
			pars.put("schema", jobSchema);
			// Keys are upper-cased qualified names mapped to the names as stored, so the lookup
			// below ignores case but the DROP statements keep the database's own spelling.
			Map<String, String> allTables = new HashMap<String, String>();
			List<ITable> tables = metaData.selectElements("temp:Table[string(@schema) = $schema]", pars);
			for (Iterator tableIterator = tables.iterator(); tableIterator.hasNext();) {
				ITable table = (ITable) tableIterator.next();
				// With schema APP and table qrtz_triggers this yields APP.qrtz_triggers, stored
				// under the key APP.QRTZ_TRIGGERS; a blank schema yields the bare table name.
				String qName = getQName(table.valueOf("@schema"), table.valueOf("@name"));
				allTables.put(qName.toUpperCase(), qName);
			}
			// Only the known job tables, each DBConstants.DEFAULT_JOB_TABLES entry with the
			// prefix, count as found; other tables in the schema are ignored.
			for (int index = 0; index < DBConstants.DEFAULT_JOB_TABLES.length; index++) {
				String tableName = getQName(jobSchema, 
						tablePrefix + DBConstants.DEFAULT_JOB_TABLES[index]).toUpperCase();
				if (allTables.containsKey(tableName)) {
					tablesFound.add(allTables.get(tableName));
				}
			}
			if (!tablesFound.isEmpty()) {
				// The one-element array lets the UI-thread runnable hand the answer back to this
				// job thread; syncExec blocks until the dialog closes.
				final boolean[] goOn = new boolean[1];
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

					public void run() {
						goOn[0] = MessageDialog.openConfirm(Workbenches.getActiveShell(), "Confirm Replace",
								"The Job Store Mapping is already present into the database, replace it?");
					}
				});
				if (!goOn[0]) {
					return Status.CANCEL_STATUS;
				}
			}
			monitor.worked(30);

			/*
			 * Create the JobStoreMapping SQL script in a temporary folder of the project.
			 */
			final IProject wsProject = MFPlugin.getDefault().getFile(db.getRootElement()).getProject();
			// A temporary script left by an earlier run is deleted before the new one is written.
			File sqlFile = new File(wsProject.getLocation().toFile(), ".Temp~/JobStoreMapping.sql");
			if (sqlFile.exists()) {
				sqlFile.delete();
			}

			Bundle bundle = Platform.getBundle("com.cyderex.commons.db");
			// The template is picked by the database type's Quartz file name inside the commons db
			// bundle's Quartz folder; a null URL means there is no such entry and is reported as
			// an error below.
			URL url = bundle.getEntry("Quartz/" + dbType.getQuartzSQLFileName());

			String sqlScript = "";
			// The DROP statements go ahead of the template text, so they run first, each ending
			// with the ';' separator that the inherited constructor sets.
			for (Iterator foundIterator = tablesFound.iterator(); foundIterator.hasNext();) {
				String table = (String) foundIterator.next();
				sqlScript += "DROP TABLE " + table + ";\n";
			}

			try {
				InputStream inStream = null;
				if (url != null) {
					try {
						inStream = url.openStream();
						sqlScript += IOUtils.toString(inStream);
					} finally {
						IOUtils.closeQuietly(inStream);
					}
				} else {
					throw new Exception("Missing Job Store Mapping SQL script file [" + bundle + "]");
				}
				monitor.worked(20);
				// The prefix's case follows the database type's style, for example QRTZ_ becomes
				// qrtz_ for a lower-case style; the found-table lookup above used it before this
				// change and compared case-insensitively.
				tablePrefix = dbType.isUpperCaseStyle() ? tablePrefix.toUpperCase() : tablePrefix.toLowerCase();
				sqlScript = StringUtils.replace(sqlScript, "${SCHEMA}", jobSchema);
				sqlScript = StringUtils.replace(sqlScript, "${TABLE_PREFIX}", tablePrefix);
				// ${QTABLE_PREFIX} receives the schema-qualified prefix, for example APP.QRTZ_, or
				// just the prefix when the schema is blank.
				sqlScript = StringUtils.replace(sqlScript, "${QTABLE_PREFIX}", getQName(jobSchema, tablePrefix));
				FileUtils.writeStringToFile(sqlFile, sqlScript);
			} catch (final Throwable e) {
				final String msg = "Unable to create the temporary SQL file: " + sqlFile;
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

					public void run() {
						ExceptionDialog.openException(Workbenches.getActiveShell(), "Error Occurred", msg, e);
					}
				});
				WRUIStartupPlugin.logException(e, msg, "com.cyderex.commons.db");
				return Status.CANCEL_STATUS;
			}
			monitor.worked(10);

			IPath relativePath = null;
			/*
			 * Insert the SQLScript file into the DBScripts folder of the project.
			 */
			try {
				// The second-resolution timestamp gives each generated copy its own name in
				// DBScripts.
				SimpleDateFormat df = new SimpleDateFormat("yyMMdd_HHmmss");
				String targetFile = "JobStoreMapping_" + df.format(new Date()) + ".sql";
				// project is the inherited field that the ExecuteSQLJob constructor resolves from
				// the database's root file; this copy stays in the workspace, while the temporary
				// file is the one that gets executed.
				IFolder dbScripts = project.getFolder("DBScripts");
				if (!dbScripts.exists()) {
					dbScripts.create(true, true, new SubProgressMonitor(monitor, 5));
				} else {
					monitor.worked(20);
				}
				relativePath = new Path(targetFile);
				IFile workspaceFile = dbScripts.getFile(relativePath);
				workspaceFile.create(IOUtils.toInputStream(sqlScript), true, new SubProgressMonitor(monitor, 15));
			} catch (final Exception e) {
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

					public void run() {
						ExceptionDialog
								.openException(Workbenches.getActiveShell(), "Error Occurred",
										"Unable to create the SQL script file into the DBScripts project folder", e);
					}
				});
				WRUIStartupPlugin.logException(e,
						"Unable to create the SQL script file into the DBScripts project folder", "com.cyderex.commons.db");
				return Status.CANCEL_STATUS;
			}
			monitor.worked(20);
			// Only the temporary file's path is queued; the inherited encodings list stays empty,
			// so the executing job passes an empty encoding property.
			sqlFilePaths.add(sqlFile.getAbsolutePath());
		} finally {
			monitor.done();
		}
		// Reached only when every preparation step succeeded, because each failure path returns
		// CANCEL_STATUS from inside the try.
		return super.run(monitor);
	}

	/**
	 * Shows the schema picker on the UI thread and returns false only when the user cancels it;
	 * when no schemas exist or nothing is picked, it returns true without setting the attribute.
	 */
	private static boolean selectJobSchema(final IDatabase db) {
		final IWebProject webProject = db.getWebProject();
		final Display display = PlatformUI.getWorkbench().getDisplay();
		final boolean[] goOn = { true };
		display.syncExec(new Runnable() {

			public void run() {
				List<ISchema> schemas = DataModelHelper.getSchemas(db);
				if (!schemas.isEmpty()) {
					SchemaSelectionDialog schemaDialog = new SchemaSelectionDialog(display.getActiveShell(), schemas, false);
					schemaDialog.setTitle("Job Schema Not Defined");
					schemaDialog.setDescription("Choose the database schema:");
					int result = schemaDialog.open();
					if (result != IDialogConstants.CANCEL_ID) {
						ISchema schema = (ISchema) schemaDialog.getFirstResult();
						if (schema != null) {
							// The choice is written through a command on the edit domain's command
							// stack rather than set directly on the model; with no edit domain the
							// choice is not stored.
							SetAttributeCommand cmd = new SetAttributeCommand(webProject, "db:jobSchema", schema.valueOf("@name"), db.getModelId(), null);
							MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(db);
							if (editDomain != null) {
								editDomain.getCommandStack().execute(cmd);
							}
						}
					} else {
						goOn[0] = false;
					}
				}
			}
		});
		return goOn[0];
	}

	/**
	 * Joins schema and name with a dot, so (APP, QRTZ_) gives APP.QRTZ_; a null, empty or
	 * whitespace prefix returns the name unchanged.
	 */
	private static String getQName(String prefix, String name) {
		if (!StringUtils.isBlank(prefix)) {
			return prefix + "." + name;
		}
		return name;
	}
}
