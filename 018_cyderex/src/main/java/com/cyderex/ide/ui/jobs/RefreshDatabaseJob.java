/*
 * Refreshes database metadata by running the MetaData.xml Ant script from the
 * com.cyderex.commons.db bundle. The script writes the project's .Temp~/DB.xml, and the root
 * element of that file is then mapped to a job status. The constructor gathers every Ant user
 * property from the database model, its type and plugin locations; setProperty can add more before
 * the run. runExternal receives the event port from ExternalJob and passes it to the script as
 * eventSocketPort. refreshDatabase drops the job's properties, project and output file in its
 * finally block, whatever the outcome.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.jobs.ExternalJob;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.classpath.CydeRexClassPath;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.ui.ant.LoggerBuildListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

public class RefreshDatabaseJob extends ExternalJob {

	/**
	 * Every entry becomes an Ant user property, so values must be Strings.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	private IProject project;

	private File outputFile;

	public RefreshDatabaseJob(IProject project, IDatabase db, IDBType dbType) {
		this(project, db, dbType, null);
	}

	public RefreshDatabaseJob(IProject project, IDatabase db, IDBType dbType, Set<IMFElement> elements) {
		super("Refreshing database");

		this.project = project;

		// The same path is read back later through project.findMember(".Temp~/DB.xml"), so the two
		// must stay in step.
		this.outputFile = new File(project.getLocation().toFile(), ".Temp~/DB.xml");
		properties.put("outputPath", outputFile.getAbsolutePath());
		// Each commons library plugin's directory is passed as <pluginId>.dir. A plugin whose
		// directory cannot be resolved gets no property.
		for (String pluginId : CydeRexClassPath.getCommonsLibPluginIds()) {
			Bundle bundle = Platform.getBundle(pluginId);
			try {
				properties.put(pluginId + ".dir", Bundles.getDirectory(bundle).getAbsolutePath());
			} catch (IOException e) {
				// Do nothing
			}
		}

		properties.put("driverDir", DBPlugin.getDefault().getDriverLocationPath());
		// When the type lists no driver files, "dummy.jar" is passed instead.
		properties.put("driverFiles", StringUtils.defaultIfEmpty(dbType.getDriverFileNames(), "dummy.jar"));
		properties.put("metaDataProviderClass", dbType.getMetaDataProviderClass());
		properties.put("metaDataProviderClasspath", DBPlugin.getDefault().getMetaDataProviderClasspath());

		properties.put("driverClass", dbType.getDriverClass());
		properties.put("url", getNormalizedURL(db));
		properties.put("username", db.valueOf("@username"));
		properties.put("password", PasswordHelper.decrypt(db.valueOf("@password"), db.valueOf("@cryptedPassword")));
		properties.put("includeTables", "true");
		properties.put("includeViews", "true");
		properties.put("includeSynonyms", "true");
		properties.put("includePrimaryKeys", "true");
		properties.put("includeForeignKeys", "false");
		properties.put("schemaRegex", db.valueOf("@schemaRegex"));
		properties.put("tableRegex", db.valueOf("@tableRegex"));
		properties.put("readIndexes", db.valueOf("@readIndexes"));
		properties.put("readProcedures", db.valueOf("@readProcedures"));
		properties.put("processColumnsUsingSelect", db.valueOf("@processColumnsUsingSelect"));
		// A null set means a full refresh. Otherwise only the listed tables are refreshed, joined
		// with '|', for example "S.T|U", in no fixed order.
		if (null != elements) {
			properties.put("tablesToRefresh", StringUtils.join(getAllTables(elements), "|"));
			properties.put("retrieveAllNames", Boolean.toString(retrieveAllNames(elements)));
		} else {
			properties.put("tablesToRefresh", "");
			properties.put("retrieveAllNames", "false");
		}
		properties.put("partialRefresh", (elements != null ? "true" : "false"));
	}

	// Warning: only String values are allowed
	public void setProperty(String name, String value) {
		this.properties.put(name, value);
	}

	/**
	 * Every ${project_loc} is replaced by the absolute project path, so a URL ending in
	 * ${project_loc}/data points inside the project.
	 */
	private String getNormalizedURL(IDatabase db) {
		return StringUtils.replace(db.valueOf("@url"), "${project_loc}", project.getLocation().toFile().getAbsolutePath());
	}

	@Override
	protected IStatus runExternal(IProgressMonitor monitor, int port) {
		try {
			long t = System.currentTimeMillis();
			IStatus status = refreshDatabase(monitor, port);
			// The elapsed time is shown only for an OK result.
			if (status != null && status.isOK()) {
				MFUIPlugin.showTimeMessage(getName(), System.currentTimeMillis() - t);
			}
			return status;
		} catch (CoreException e) {
			// A CoreException's own status is returned as is. Any other Throwable, including Ant
			// build failures, is wrapped into an ERROR status.
			return e.getStatus();
		} catch (Throwable e) {
			// capturing Throwable instead of Exception
			return new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Unable to refresh the database", e);
		}
	}

	private IStatus refreshDatabase(IProgressMonitor monitor, int port) throws CoreException, IOException, TransformException, DocumentException, SAXException,
			ParserConfigurationException {

		InputStream inStream = null;

		// Of the 100 units, 5 cover setup and 90 go to the sub-monitor. done closes the rest.
		monitor.beginTask(getName(), 100);
		try {
			Logger consoleLogger = Logger.getLogger("CydeRexConsoleLogger");

			// Deleting (if existing) the output file of the previous refresh process
			if (outputFile.exists() && outputFile.isFile()) {
				// The previous output is deleted so that a file left from an earlier run is not
				// read as this run's result.
				outputFile.delete();
			}

			// Creating the parent (hidden) folders (if missing) of the output file that will be created
			outputFile.getParentFile().mkdirs();

			// The ant build file MetaData.xml is used
			Bundle commonsDBBundle = Platform.getBundle("com.cyderex.commons.db");
			// toFileURL resolves the bundle entry to a local file URL, so Ant can read it as a
			// File.
			URL antScriptURL = FileLocator.toFileURL(commonsDBBundle.getEntry("MetaData.xml"));
			File antScriptFile = new File(antScriptURL.getFile());

			// Building the Ant project with the given properties and settings
			Project antProject = new Project();
			antProject.init();
			ProjectHelper helper = ProjectHelper.getProjectHelper();

			// User properties are set before parse, so the script sees them when its properties
			// are evaluated.
			for (Map.Entry<String, String> prop : properties.entrySet()) {
				antProject.setUserProperty(prop.getKey(), prop.getValue());
			}

			antProject.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
			antProject.setUserProperty("eventSocketPort", String.valueOf(port));
			helper.parse(antProject, antScriptFile);
			antProject.addBuildListener(new LoggerBuildListener(consoleLogger));
			monitor.worked(5);

			// Added a sub-monitor to get a progress bar indicating the completion percentage
			initMainMonitor(new SubProgressMonitor(monitor, 90));

			// Executing the build process
			antProject.executeTarget(antProject.getDefaultTarget());

			// Refreshing the project location files
			project.refreshLocal(IResource.DEPTH_ONE, null);

			IResource tempFolder = project.findMember(".Temp~");
			if (tempFolder != null) {
				tempFolder.refreshLocal(IResource.DEPTH_ONE, null);
			}

			// If everything is ok in the refresh DB process, an (empty) status is returned,
			// otherwise either <JobCanceled> or <DBError> is returned
			SAXReader saxReader = new SAXReader();
			// External entities are not resolved
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A missing file means the script produced no output and is reported as an
			// IOException.
			IFile dbFile = (IFile) project.findMember(".Temp~/DB.xml");

			if (dbFile == null) {
				throw new IOException("Database metadata file not found: " + project.getName() + "/.Temp~/DB.xml");
			}
			inStream = dbFile.getContents();
			Document outputDoc = saxReader.read(inStream);
			Element rootElem = outputDoc.getRootElement();
			if (rootElem == null) {
				// An empty document has no root and is reported as a DocumentException.
				throw new DocumentException("Expected either <DBMetaData> or <DBError> in file: " + project.getName() + "/.Temp~/DB.xml");
			} else if (rootElem.getName().equals("JobCanceled")) {
				// A JobCanceled root yields CANCEL and a DBError root yields ERROR. Any other root is
				// reported as OK.
				return new Status(IStatus.CANCEL, "com.cyderex.ide.ui", 0, "", null);
			} else if (rootElem.getName().equals("DBError")) {
				return new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Unable to refresh the database: " + rootElem.getTextTrim(), null);
			}

			return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
		} finally {
			// closeQuietly also covers the case where the stream was never opened.
			IOUtils.closeQuietly(inStream);
			monitor.done();
			if (null != properties) {
				properties.clear();
				properties = null;
			}
			project = null;
			outputFile = null;
		}

	}

	/**
	 * Collects qualified table names as "schema.table", or just "table" when the schema is blank.
	 * Elements with a blank table are skipped. For an entity, its attributes' tables are added
	 * recursively.
	 */
	private Set<String> getAllTables(Collection<? extends IMFElement> elements) {
		Set<String> tables = new HashSet<String>();
		if (null == elements) {
			return tables;
		}
		for (IMFElement element : elements) {
			String table = DataModelHelper.getCurrentTable(element);
			if (StringUtils.isBlank(table)) {
				continue;
			}
			String schema = DataModelHelper.getCurrentSchema(element);
			String qTable = schema;
			if (!StringUtils.isBlank(qTable)) {
				qTable += ".";
			}
			qTable += table;
			tables.add(qTable);
			if (element instanceof IEntity) {
				IEntity e = (IEntity) element;
				tables.addAll(getAllTables(e.getAllAttributeList()));
			}
		}

		return tables;
	}

	/**
	 * Returns true when any element has no table, or when a derived, not simply derived attribute
	 * has no table, whether it is given directly or as part of an entity. Otherwise it returns
	 * false, as it does for null.
	 */
	private boolean retrieveAllNames(Set<IMFElement> elements) {
		if (null == elements) return false;

		for (IMFElement element : elements) {
			if (StringUtils.isBlank(DataModelHelper.getCurrentTable(element))) {
				return true;
			}
			if (element instanceof IEntity) {
				IEntity e = (IEntity) element;
				List<IAttribute> attributes = e.getAllAttributeList();
				for (IAttribute attribute : attributes) {
					if (attribute.isDerived() && !DataModelHelper.isSimpleDerived(attribute) && StringUtils.isBlank(DataModelHelper.getCurrentTable(attribute))) {
						return true;
					}
				}
				// The continue keeps an entity from also being tested as an IAttribute.
				continue;
			}
			if (element instanceof IAttribute) {
				IAttribute attribute = (IAttribute) element;
				if (attribute.isDerived() && !DataModelHelper.isSimpleDerived(attribute) && StringUtils.isBlank(DataModelHelper.getCurrentTable(attribute))) {
					return true;
				}
			}
		}

		return false;
	}

}
