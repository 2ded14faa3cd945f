/*
 * Runs SQL script files against a configured database by driving an Ant build from the commons db
 * bundle's SQL.xml. run opens a fresh console and starts an event socket server whose messages are
 * printed there by severity. executeSQLScripts then passes Ant the connection details, script
 * paths, encodings, separator, transaction mode and the server's port as user properties, and
 * executes the default target. Subclasses fill sqlFilePaths before delegating to run; the
 * task-name constructor leaves the lists empty and uses the defaults.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.classpath.CydeRexClassPath;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.net.EventSocketServer;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.console.EclipseConsoleLogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class ExecuteSQLJob extends Job {

	public static final String DEFAULT_STATEMENT_SEPARATOR = ";";
	protected IProject project;
	protected IDatabase db;
	protected IDBType dbType;
	/**
	 * Joined with commas into the Ant sqlScript property; encodings is joined the same way into
	 * the encoding property.
	 */
	protected List<String> sqlFilePaths;
	protected List<String> encodings;
	/**
	 * When true, the Ant onError property becomes abort instead of continue.
	 */
	protected boolean executeInTransaction;
	protected String statementSeparator;

	/**
	 * Resolves the workspace project from the database's root file and starts with empty path and
	 * encoding lists, the ';' separator and no transaction.
	 */
	public ExecuteSQLJob(String taskName, IDatabase db) {
		super(taskName);
		this.db = db;
		this.project = MFPlugin.getDefault().getFile(db.getRootElement()).getProject();
		this.sqlFilePaths = new ArrayList<String>();
		this.encodings = new ArrayList<String>();
		this.statementSeparator = DEFAULT_STATEMENT_SEPARATOR;
		this.executeInTransaction = false;
		this.dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
	}

	/**
	 * Every setting comes from the caller; the lists are stored as given, not copied.
	 */
	public ExecuteSQLJob(IProject project, IDatabase db, List<String> sqlFilePaths, List<String> encodings,
			String statementSeparator, boolean executeInTransaction) {
		super("Executing SQL script");
		this.db = db;
		this.project = project;
		this.sqlFilePaths = sqlFilePaths;
		this.encodings = encodings;
		this.statementSeparator = statementSeparator;
		this.executeInTransaction = executeInTransaction;
		this.dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
	}

	protected IStatus run(IProgressMonitor monitor) {
		String consoleName = "Execute SQL";
		// Destroying any earlier console with this name first gives each run a new console.
		EclipseConsoleLogger.destroy(consoleName);
		final EclipseConsoleLogger consoleLogger = new EclipseConsoleLogger(consoleName);
		// Ant reports through this server's port, and each incoming message is routed to the
		// console with the matching severity.
		EventSocketServer socketServer = new EventSocketServer() {

			public void debugMessage(String message) {
				consoleLogger.printMessage(message, IMessageProvider.NONE);
			}

			public void errorMessage(String message) {
				consoleLogger.printMessage(message, IMessageProvider.ERROR);
			}

			public void infoMessage(String message) {
				consoleLogger.printMessage(message, IMessageProvider.INFORMATION);
			}

			public void warningMessage(String message) {
				consoleLogger.printMessage(message, IMessageProvider.WARNING);
			}
		};
		try {
			socketServer.start();
			executeSQLScripts(socketServer);
		} catch (final Throwable e) {
			Display asyncDisplay = PlatformUI.getWorkbench().getDisplay();
			asyncDisplay.asyncExec(new Runnable() {

				public void run() {
					ExceptionDialog.openException(Workbenches.getActiveShell(), "SQL script file error", "An error occurred executing SQL.", e);
				}
			});
			return Status.CANCEL_STATUS;
		} finally {
			// This cleanup runs on every exit path, including the CANCEL_STATUS return above.
			socketServer.stopServerSocket();
			try {
				// the server reads what the script sent to its end before the console closes (a session's first
				// console opens slowly, and the lines after its first were lost)
				socketServer.join();
			} catch (InterruptedException e) {
			}
			consoleLogger.dispose();
			monitor.done();
		}

		return Status.OK_STATUS;
	}

	private void executeSQLScripts(final EventSocketServer socketServer) throws Throwable {
		// The URL comes back with ${project_loc} expanded to this project's absolute location.
		String url = getNormalizedURL(db);
		String username = db.valueOf("@username");
		String password = db.valueOf("@password");
		// The stored password and @cryptedPassword both go to PasswordHelper.decrypt below to
		// produce the password handed to Ant.
		String decryptPassword = db.valueOf("@cryptedPassword");
		Map<String, String> properties = new HashMap<String, String>();
		// Each commons library bundle's directory is published as <pluginId>.dir so the Ant script
		// can refer to it; a bundle whose directory cannot be resolved is left out.
		Iterator iterator = CydeRexClassPath.getCommonsLibPluginIds().iterator();
		while (iterator.hasNext()) {
			String pluginId = (String) iterator.next();
			Bundle bundle = Platform.getBundle(pluginId);
			try {
				properties.put(new StringBuilder().append(pluginId).append(".dir").toString(), Bundles.getDirectory(bundle)
						.getAbsolutePath());
			} catch (IOException e) {
			}
		}
		// The Ant output path sits in the project's .Temp~ folder, which is created here when
		// absent.
		File outputFile = new File(project.getLocation().toFile(), ".Temp~/SQL.xml");
		if (!outputFile.getParentFile().exists()) {
			outputFile.getParentFile().mkdirs();
		}
		properties.put("eventSocketPort", Integer.toString(socketServer.getPort()));
		properties.put("driverDir", DBPlugin.getDefault().getDriverLocationPath());
		// When the database type lists no driver files, dummy.jar is passed so the property is
		// never empty.
		properties.put("driverFiles", StringUtils.defaultIfEmpty(dbType.getDriverFileNames(), "dummy.jar"));
		properties.put("driverClass", dbType.getDriverClass());
		properties.put("url", url);
		properties.put("username", username);
		properties.put("password", PasswordHelper.decrypt(password, decryptPassword));
		properties.put("sqlScript", StringUtils.join(sqlFilePaths, ","));
		properties.put("encoding", StringUtils.join(encodings, ","));
		// Auto-commit is always off, while onError and executeInTransaction both follow the
		// executeInTransaction flag.
		properties.put("autoCommit", "false");
		properties.put("statementSeparator", statementSeparator);
		properties.put("onError", executeInTransaction ? "abort" : "continue");
		properties.put("executeInTransaction", Boolean.toString(executeInTransaction));
		properties.put("outputPath", outputFile.getAbsolutePath());
		properties.put("derby.system.home", System.getProperty("derby.system.home"));

		Bundle commonsDBBundle = Platform.getBundle("com.cyderex.commons.db");
		// toFileURL makes the bundled SQL.xml available as a plain file that Ant can parse from
		// disk.
		URL antScriptURL = FileLocator.toFileURL(commonsDBBundle.getEntry("SQL.xml"));
		File antScriptFile = new File(antScriptURL.getFile());
		Project antProject = new Project();
		antProject.init();

		ProjectHelper helper = ProjectHelper.getProjectHelper();

		// The properties are set as user properties before parsing, so the build file sees them
		// and its own property definitions cannot override them.
		for (Map.Entry<String, String> prop : properties.entrySet()) {
			antProject.setUserProperty(prop.getKey(), prop.getValue());
		}

		// ant.file points at the parsed build file, as Ant's own launcher would set it.
		antProject.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
		helper.parse(antProject, antScriptFile);

		Exception exc = null;
		// fireBuildStarted and fireBuildFinished bracket the target so build listeners see a
		// complete build; a BuildException is passed to the finished event and not rethrown, so
		// run still returns OK_STATUS.
		try {
			antProject.fireBuildStarted();
			antProject.executeTarget(antProject.getDefaultTarget());
		} catch (BuildException e) {
			exc = e;
			return;
		} finally {
			antProject.fireBuildFinished(exc);
		}
	}

	protected String getNormalizedURL(IDatabase db) {
		return StringUtils.replace(db.valueOf("@url"), "${project_loc}", project.getLocation().toFile().getAbsolutePath());
	}
}
