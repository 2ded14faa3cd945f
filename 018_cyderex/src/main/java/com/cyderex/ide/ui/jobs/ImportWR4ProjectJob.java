/*
 * Imports a project directory into a new workspace project with the web project nature. It copies
 * folders and files, and builds one bundle XML per locale from properties files. The project's
 * SDSProject.xml is upgraded through a chain of per-version XSL conversions, and a main Saxon
 * stylesheet then turns it into Model.wr. Report .jrxml files are copied last, with their
 * subreport references renamed. runExternal is the entry point and maps cancellation to deletion
 * of the half-built project; importProject drives the steps in a fixed order through a Temp folder
 * that holds the working copy of SDSProject.xml. SDSProjectVersion loads the ordered version list
 * once from a bundled XML file and picks the versions that follow the file's own version.
 */
package com.cyderex.ide.ui.jobs;

import com.icl.saxon.TransformerFactoryImpl;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.jobs.ExternalJob;
import com.cyderex.commons.net.EventSocketClient;
import com.cyderex.commons.net.JobCanceledException;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.wizards.WR4ProjectEntityResolver;
import com.cyderex.ide.core.WebProjectNature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Bundle;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Runs as an external job; the project name and source directory set at construction are read by
 * every import step and by the cleanup after cancellation.
 */
public final class ImportWR4ProjectJob extends ExternalJob {

	private String projectName;
	private File sourceDir;

	public ImportWR4ProjectJob(String jobName, String projectName, File sourceDir) {
		super(jobName);
		// Marks the job as user-initiated, which is the standard Eclipse Job flag for jobs started
		// directly by the user.
		setUser(true);
		this.projectName = projectName;
		this.sourceDir = sourceDir;
	}

	/**
	 * Turns the import's outcome into a job status: success and cancellation both give OK, and
	 * cancellation also deletes the partly created project. A CoreException returns its own
	 * status, and any other failure is wrapped in an ERROR status; the port is passed on to
	 * importProject for the event socket connection.
	 */
	protected IStatus runExternal(IProgressMonitor monitor, int port) {
		try {
			importProject(monitor, port);
			return Status.OK_STATUS;
		} catch (JobCanceledException e) {
			removeWorkspaceProject();
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		} catch (Throwable e) {
			// A cancellation that arrives wrapped in another exception, for instance from inside
			// the transformer, is recognised only by its class name appearing in the message text.
			if (StringUtils.defaultString(e.getMessage()).contains(
					"JobCanceledException")) {
				removeWorkspaceProject();
				return Status.OK_STATUS;
			}
			return new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0,
					"Unable to import the project", e);
		} finally {
			monitor.done();
		}

	}

	/**
	 * Steps must keep this order: create and open the project, copy the folders, copy
	 * SDSProject.xml into Temp, read its version, run the upgrade chain, then run the main
	 * transformation on the upgraded file and import the reports. Every later step reads what the
	 * one before it wrote.
	 */
	private void importProject(IProgressMonitor monitor, int port)
			throws CoreException, IOException, SAXException,
			ParserConfigurationException, TransformerException,
			DocumentException {
		InputStream xslInStream = null;
		InputStream xmlInStream = null;
		EventSocketClient eventSocketClient = null;
		monitor.beginTask(getName(), 200);
		try {

			// The project descriptor is expected directly in the source directory, not in a
			// subfolder.
			File extSDSProjectFile = new File(sourceDir, "SDSProject.xml");
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IProject targetProject = workspace.getRoot().getProject(projectName);
			// Creating a project that already exists in the workspace throws a CoreException,
			// which runExternal returns as the job status.
			targetProject.create(null);
			targetProject.open(IResource.BACKGROUND_REFRESH,
					new SubProgressMonitor(monitor, 50));
			WebProjectNature.addNature(targetProject, null);
			monitor.worked(10);

			// When the source is the user's Desktop folder, only its descr and resources
			// subfolders are taken; every other subfolder is skipped.
			boolean desktop = sourceDir.equals(new File(System
					.getProperty("user.home") + File.separatorChar + "Desktop"));
			// Only top-level directories are walked here, with CVS and SVN metadata folders
			// filtered out; toFileArray turns a null listing into an empty loop.
			for (File dir : toFileArray(sourceDir.listFiles((FileFilter) FileFilterUtils
					.makeCVSAware(FileFilterUtils
							.makeSVNAware(FileFilterUtils
									.directoryFileFilter()))))) {
				if (dir.getName().equals("descr")) {
					// Descriptor files go under WebContent/WEB-INF/descr, while resources are
					// turned into bundle XML rather than copied.
					importDescriptorFolder(dir, targetProject.getFolder("WebContent"));
				} else if (dir.getName().equals("resources")) {
					importProjectBundles(dir, targetProject);
				} else if (desktop || dir.getName().startsWith("backup_")) {
					// desktop contents and backup folders are not imported
				} else {
					importDirectory(dir, targetProject.getFolder(dir.getName()));
				}
			}
			monitor.worked(5);
			IFolder tempFolder = null;
			try {
				// The CoreException is swallowed, so an existing Temp folder is reused; getFolder
				// always returns a handle, so tempFolder is never null below.
				tempFolder = targetProject.getFolder("Temp");
				tempFolder.create(true, true, null);
			} catch (CoreException e) {
			}
			IFile sdsProjectFile = tempFolder.getFile(extSDSProjectFile.getName());
			// importFile silently skips on I/O failure; if the copy is missing, reading it in
			// getVersionValue raises a CoreException instead.
			importFile(extSDSProjectFile, sdsProjectFile);
			// Example: if the file says version 1.0 and the bundled list is 1.0, 1.1, 1.2, the
			// chain is 1.1 then 1.2, applied in that order.
			List<SDSProjectVersion> vers = SDSProjectVersion
					.getSDSProjectVersions(getVersionValue(sdsProjectFile));
			monitor.worked(1);
			convertSDSProjectFile(vers, sdsProjectFile, tempFolder,
					new SubProgressMonitor(monitor, 84));
			// Opened only after conversion, so the main transformation reads the fully upgraded
			// contents of the file.
			xmlInStream = sdsProjectFile.getContents();
			initMainMonitor(new SubProgressMonitor(monitor, 100));
			// Connects to localhost on the port handed to runExternal; the connected client goes
			// into the stylesheet as a parameter.
			eventSocketClient = new EventSocketClient(port);
			eventSocketClient.connect("localhost");
			// The upgraded file is parsed a second time, namespace aware, so that the translator
			// can collect the node and connection coordinate maps used as stylesheet parameters.
			NodesXYTranslator translator = translateNodesXY(sdsProjectFile);
			Map<String, String> nodesXY = translator.getNodesXY();
			Map<String, String> connectionsXY = translator.getConnectionsXY();
			IFile unitFile = targetProject.getFile("Model.wr");
			Bundle bundle = Platform.getBundle("com.cyderex.ide.ui");
			xslInStream = FileLocator.openStream(bundle, new Path("WR4Import/XSL/SDSProjectToWebProject.xsl"), false);
			TransformerFactoryImpl factory = new TransformerFactoryImpl();
			Transformer transformer = factory.newTransformer(new StreamSource(xslInStream));
			transformer.setParameter("eventSocketClient", eventSocketClient);
			transformer.setParameter("project", targetProject);
			transformer.setParameter("nodesXY", nodesXY);
			transformer.setParameter("connectionsXY", connectionsXY);
			File deploymentConfsFile = new File(sourceDir,
					"DeploymentConfigurations.xml");
			if (deploymentConfsFile.exists()) {
				transformer.setParameter("deploymentConfigurationsPath",
						"file:///"
								+ deploymentConfsFile.getCanonicalPath().replace(
										File.separatorChar, '/'));
			}
			transformer.setErrorListener(new ErrorListener() {

				public void error(TransformerException exception)
						throws TransformerException {
				}

				public void fatalError(TransformerException exception)
						throws TransformerException {
				}

				public void warning(TransformerException exception)
						throws TransformerException {
				}
			});
			XMLReader xmlReader = SAXParserFactory.newInstance()
					.newSAXParser().getXMLReader();
			// Entity and DTD references in the project file are resolved through
			// WR4ProjectEntityResolver rather than fetched from their declared locations.
			xmlReader.setEntityResolver(WR4ProjectEntityResolver.INSTANCE);
			SAXSource saxSource = new SAXSource(xmlReader, new InputSource(
					xmlInStream));
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// Both maps start empty and are handed to the stylesheet; they are read only after
			// transform returns, so whatever the transformation puts in them drives importReports.
			Map<String, String> reports = new HashMap<String, String>();
			Map<String, String> unitReports = new HashMap<String, String>();
			transformer.setParameter("reports", reports);
			transformer.setParameter("unitReports", unitReports);
			transformer.transform(saxSource, new StreamResult(outStream));
			// The whole transformation result is buffered in memory and written as Model.wr in one
			// create call.
			unitFile.create(new ByteArrayInputStream(
					outStream.toByteArray()), true, null);
			// Report import failures are printed but do not fail the job, so the Temp folder is
			// still deleted afterwards.
			try {
				importReports(reports, unitReports, targetProject);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Reached only when every earlier step succeeded; after a failure the Temp folder
			// stays in the project.
			tempFolder.delete(true, null);
		} finally {
			// Disconnect errors are ignored so that the streams are still closed and the monitor
			// finished.
			if (eventSocketClient != null) {
				try {
					eventSocketClient.disconnect();
				} catch (Throwable e) {
				}
			}
			IOUtils.closeQuietly(xslInStream);
			IOUtils.closeQuietly(xmlInStream);
			monitor.done();
		}

	}

	/**
	 * Copies report sources from descr into WebContent/WEB-INF/descr. Each reports entry maps a
	 * page name to an old .jasper file name; the old .jrxml is copied under a name derived from
	 * the page, with subreport references rewritten. For example, a value of Orders.jasper reads
	 * descr/Orders.jrxml, and a value without .jasper keeps the whole value before .jrxml is
	 * appended.
	 */
	private void importReports(Map<String, String> reports,
			Map<String, String> unitReports, IProject targetProject)
			throws CoreException, DocumentException, IOException {
		Set<String> existingReportPaths = new HashSet<String>();
		// Canonical paths of all .jrxml files in descr; entries are removed as they are converted,
		// so what is left gets copied unchanged at the end.
		File[] existingReports = new File(sourceDir, "descr").listFiles((FileFilter) FileFilterUtils
				.suffixFileFilter(".jrxml"));
		if (existingReports != null) {
			for (int i = 0; i < existingReports.length; i++){
				existingReportPaths.add(existingReports[i].getCanonicalPath());
			}
		}
		for (Entry<String, String> report : reports.entrySet()) {
			String pageName = report.getKey();
			String newReportName = ClassHelper.toValidClassName(pageName);
			String newJRXMLReportName = StringUtils
					.substringBeforeLast(newReportName, ".jasper")
					+ ".jrxml";
			String oldFileName = report.getValue();
			String oldJRXMLFileName = StringUtils.substringBeforeLast(
					oldFileName, ".jasper")
					+ ".jrxml";
			File oldFile = new File(sourceDir, "descr" + File.separatorChar
					+ oldJRXMLFileName);
			IFile targetFile = targetProject.getFile("WebContent/WEB-INF/descr/"
					+ newJRXMLReportName);
			// An existing target is never overwritten, which also stops a report that several
			// pages share from being written twice.
			if (oldFile.exists() && !targetFile.exists()) {
				replaceSubReportNames(oldFile, targetFile, targetProject, unitReports,
						pageName, existingReportPaths, new HashSet<String>());
				existingReportPaths.remove(oldFile.getCanonicalPath());
			}
		}
		// Reports that no page referenced are copied under their original file names.
		for (String path : existingReportPaths) {
			File file = new File(path);
			String oldFileName = file.getName();
			IFile targetFile = targetProject.getFile("WebContent/WEB-INF/descr/"
					+ oldFileName);
			if (!targetFile.exists()) {
				byte[] contents = FileUtils.readFileToByteArray(file);
				targetFile.create(new ByteArrayInputStream(contents), true, null);
			}
		}
	}
	
	/**
	 * Writes oldFile to targetFile, replacing each quoted old subreport file name of a unit
	 * belonging to pageName with a name built from the page and the unit. It then recurses into
	 * that subreport's .jrxml with the unit name as the page name, so deeper levels pick up the
	 * units that map to that subreport. Each converted source is removed from existingReportPaths
	 * so importReports does not copy it again.
	 */
	private void replaceSubReportNames(File oldFile, IFile targetFile, IProject targetProject,
			Map<String, String> unitReports, String pageName,
			Set<String> existingReportPaths, Set<String> convertedNames) throws IOException, CoreException {
		String content = FileUtils.readFileToString(oldFile);
		String replacedContent = content;
		String newReportName = ClassHelper.toValidClassName(pageName);
		for (Entry<String, String> unitReport : unitReports.entrySet()) {
			String unitName = unitReport.getKey(); 
			String unitPageName = unitReport.getValue();
			if (unitPageName.equals(pageName)) {
				// Only the quoted form is replaced, so a matching name that appears without
				// surrounding quotes in the report stays as it is.
				String oldSubReportName = "\"" + getOldReportUnitXMLName(unitName) + "SubReport.jasper\"";
				String newSubReportName = "\"" + newReportName + "_" + ClassHelper.toValidClassName(unitName) + "_SubReport.jasper\"";
				replacedContent = StringUtils.replace(replacedContent, oldSubReportName, newSubReportName);
				String newJRXMLSubReportName = StringUtils.substringBeforeLast(StringUtils.replace(newSubReportName, "\"", ""), ".jasper") + ".jrxml";
				String oldJRXMLSubFileName = StringUtils.substringBeforeLast(StringUtils.replace(oldSubReportName, "\"", ""), ".jasper") + ".jrxml";
				File oldSubFile = new File(sourceDir, "descr" + File.separatorChar
						+ oldJRXMLSubFileName);
				IFile targetSubFile = targetProject.getFile("WebContent/WEB-INF/descr/"
						+ newJRXMLSubReportName);
				// The subreport is converted only when its old source exists and its new target
				// has not been written yet.
				if (oldSubFile.exists() && !targetSubFile.exists()) {
					replaceSubReportNames(oldSubFile, targetSubFile, targetProject, unitReports,
							unitName, existingReportPaths, convertedNames);
					existingReportPaths.remove(oldSubFile.getCanonicalPath());
				} 
			} 
		}
		// Both reading and writing use the platform default encoding, so the bytes match the
		// source when that encoding round-trips the file.
		byte[] bytes = replacedContent.getBytes();
		targetFile.create(new ByteArrayInputStream(bytes), true, null);
	}

	/**
	 * Replaces every character that is not an ASCII letter, digit or underscore with an
	 * underscore. Example: "my unit-1" leaves separators " -", which replaceChars maps to "__",
	 * giving "my_unit_1".
	 */
	private String getOldReportUnitXMLName(String name) {
		String sep = CharSetUtils.delete(name, "a-zA-Z0-9");
		sep = CharSetUtils.delete(sep, "_");
		return StringUtils.replaceChars(name, sep, StringUtils.repeat("_", sep.length()));
	}

	/**
	 * Runs a SAX pass over the workspace copy with NodesXYTranslator as content handler and
	 * returns it for its collected maps; the stream is closed even when parsing fails.
	 */
	private NodesXYTranslator translateNodesXY(IFile sdsProjectFile)
			throws SAXException, ParserConfigurationException, CoreException,
			IOException {
		NodesXYTranslator translator = new NodesXYTranslator();
		InputStream inStream = null;
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
			xmlReader.setContentHandler(translator);
			xmlReader.setEntityResolver(WR4ProjectEntityResolver.INSTANCE);
			inStream = sdsProjectFile.getContents();
			xmlReader.parse(new InputSource(inStream));
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		return translator;
	}

	/**
	 * Creates WebContent, WEB-INF and descr in turn, swallowing creation errors, then copies the
	 * plain files of dir into descr before recursing into its subdirectories.
	 */
	private static void importDescriptorFolder(File dir, IFolder targetFolder) {
		IFolder descr = null;
		try {
			targetFolder.create(true, true, null);
			IFolder webInf = targetFolder.getFolder("WEB-INF");
			webInf.create(true, true, null);
			descr = webInf.getFolder("descr");
			descr.create(true, true, null);
		} catch (CoreException e) {
		}
		for (File file : toFileArray(dir.listFiles((FileFilter) FileFilterUtils
				.makeCVSAware(FileFilterUtils.makeSVNAware(FileFilterUtils
						.fileFileFilter()))))) {
			// importFile skips .jrxml, .jasper, .bak and .test.xml files here; report sources
			// reach the project through importReports instead.
			importFile(file, descr.getFile(file.getName()));
		}
		for (File file : toFileArray(dir.listFiles((FileFilter) FileFilterUtils
				.makeCVSAware(FileFilterUtils.makeSVNAware(FileFilterUtils
						.directoryFileFilter()))))) {
			importDirectory(file, descr.getFolder(file.getName()));
		}
	}

	/**
	 * Deletes the workspace project only if it is accessible, that is existing and open, and
	 * ignores any failure to delete it.
	 */
	private void removeWorkspaceProject() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject targetProject = workspace.getRoot().getProject(projectName);
		if (targetProject.isAccessible()) {
			try {
				targetProject.delete(true, null);
			} catch (CoreException e) {
				;
			}
		}
	}

	/**
	 * File.listFiles returns null when the path is not a readable directory; this maps that case
	 * to an empty array so the for-each loops need no check.
	 */
	private static final File[] toFileArray(File[] files) {
		if (files == null) {
			return FileUtils.EMPTY_FILE_ARRAY;
		}
		return files;
	}

	/**
	 * Copies a directory tree depth-first: the target folder is created, ignoring a CoreException
	 * such as one for an existing folder. Subdirectories other than CVS and SVN metadata folders
	 * are recursed into first, then every plain file is passed to importFile.
	 */
	private static final void importDirectory(File sourceDir,
			IFolder targetFolder) {
		try {
			targetFolder.create(true, true, null);
		} catch (CoreException e) {
		}
		for (File dir : toFileArray(sourceDir.listFiles((FileFilter) FileFilterUtils
				.makeCVSAware(FileFilterUtils.makeSVNAware(FileFilterUtils
						.directoryFileFilter()))))) {
			importDirectory(dir, targetFolder.getFolder(dir.getName()));
		}
		for (File file : toFileArray(sourceDir.listFiles((FileFilter) FileFilterUtils
				.fileFileFilter()))) {
			importFile(file, targetFolder.getFile(file.getName()));
		}

	}

	/**
	 * Copies one file into the workspace unless its name marks it as a report source, a compiled
	 * report, a backup or a test descriptor. Open or create failures skip the file silently, and
	 * the input stream is always closed.
	 */
	private static final void importFile(File sourceFile, IFile targetFile) {
		if (sourceFile.getName().endsWith(".jrxml")
				|| sourceFile.getName().endsWith(".jasper")
				|| sourceFile.getName().endsWith(".bak")
				|| sourceFile.getName().endsWith(".test.xml")) {
			return;
		}
		InputStream inStream = null;
		try {
			inStream = FileUtils.openInputStream(sourceFile);
			try {
				targetFile.create(inStream, true, null);
			} catch (CoreException e) {
				return;
			}
		} catch (IOException e) {
			return;
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Collects locale suffixes from both properties file families and writes one bundle document
	 * per locale. Example: ApplicationResources_de.properties gives "_de" and
	 * ApplicationResources.properties gives ""; since a Set is used, a locale present in both
	 * families is processed once.
	 */
	private static void importProjectBundles(File dir, IProject project) {
		Set<String> locales = new HashSet<String>();
		for (File file : dir.listFiles((FileFilter) FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter("ApplicationResources"),
						FileFilterUtils.suffixFileFilter(".properties")))) {
			locales.add(StringUtils.substringBeforeLast(
					StringUtils.substringAfter(file.getName(), "ApplicationResources"), ".properties"));
		}
		for (File file : dir.listFiles((FileFilter) FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter("DefaultApplicationResources"),
						FileFilterUtils.suffixFileFilter(".properties")))) {
			locales.add(StringUtils.substringBeforeLast(
					StringUtils.substringAfter(file.getName(), "DefaultApplicationResources"), ".properties"));
		}
		for (String locale : locales) {
			Properties props = new Properties();
			// Defaults are loaded first and the application file second, so a key present in both
			// keeps the application value.
			readProperties(
					props,
					new File(dir, "DefaultApplicationResources" + locale + ".properties"));
			readProperties(
					props,
					new File(dir, "ApplicationResources" + locale + ".properties"));
			props = normalizeKeys(props);
			createBundleDocument(props, locale, project);
		}

	}

	/**
	 * Loads file into props if it exists; a missing file or an I/O error leaves props unchanged.
	 * Properties.load reads the stream as ISO-8859-1.
	 */
	private static void readProperties(Properties props, File file) {
		if (!file.exists()) {
			return;
		}
		InputStream inStream = null;
		try {
			inStream = FileUtils.openInputStream(file);
			props.load(inStream);
		} catch (IOException e) {
			return;
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Writes the properties as Config/ProjectBundle<locale>.xml, with one Entry element per key in
	 * case-insensitive key order, creating the Config folder when it is missing. Any I/O or
	 * workspace error is swallowed, so that locale's file is simply absent.
	 */
	private static void createBundleDocument(Properties props,
			String locale, IProject project) {
		IFile wsFile = project.getFile("Config/ProjectBundle"
				+ locale + ".xml");
		try {
			List<String> keys = new ArrayList<String>(props.stringPropertyNames());
			Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
			Element bundles = DocumentHelper.createDocument().addElement(
					"Bundle");
			for (String key : keys) {
				bundles.addElement("Entry").addAttribute("key", key).setText(
						props.getProperty(key));
			}

			StringWriter stringWriter = new StringWriter();
			OutputFormat outFormat = OutputFormat.createPrettyPrint();
			outFormat.setEncoding("UTF-8");
			XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
			// Characters above 127 are written as numeric character references, so the serialized
			// text stays ASCII and is unaffected by the default encoding used by toInputStream.
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(bundles.getDocument());
			xmlWriter.flush();
			xmlWriter.close();

			IContainer configFolder = wsFile.getParent();
			if (!configFolder.isAccessible()) {
				((IFolder) configFolder).create(true, true, null);
			}
			wsFile.create(
					IOUtils.toInputStream(stringWriter.toString()),
					IResource.FORCE, null);
		} catch (IOException e) {
		} catch (CoreException e) {
		}
	}

	/**
	 * Renames old validation message keys to their new names and drops keys no longer used. Every
	 * new key is always set, to the old value or to an empty string, and it overwrites any value
	 * already under the new key. Example: error.fld.email=Bad mail becomes error.fld.Email=Bad
	 * mail. No new name equals an old one, so the HashMap iteration order does not affect the
	 * result.
	 */
	private static Properties normalizeKeys(Properties props) {
		Map<String, String> newProperties = new HashMap<String, String>();
		newProperties.put("error.fld.ValidateNumber", "error.fld.Decimal");
		newProperties.put("error.fld.ValidateBoolean", "error.fld.Boolean");
		newProperties.put("error.fld.ValidateByte", "error.fld.Byte");
		newProperties.put("error.fld.ValidateDate", "error.fld.Date");
		newProperties.put("error.fld.ValidateFloat", "error.fld.Float");
		newProperties.put("error.fld.email", "error.fld.Email");
		newProperties.put("error.fld.range", "error.fld.FloatRange");
		newProperties.put("error.FormNotEmpty", "error.fld.FormNotEmpty");
		newProperties.put("error.fld.GreaterThan", "error.fld.Greater");
		newProperties.put("error.fld.ValidateInteger", "error.fld.Integer");
		newProperties.put("error.fld.Empty", "error.fld.IsNull");
		newProperties.put("error.fld.LessThan", "error.fld.Less");
		newProperties.put("error.fld.ValidateLong", "error.fld.Long");
		newProperties.put("error.fld.RegExpr", "error.fld.Match");
		newProperties.put("error.fld.NotEmpty", "error.fld.NotNull");
		newProperties.put("error.fld.ValidateShort", "error.fld.Short");
		newProperties.put("error.fld.ValidateTime", "error.fld.Time");
		newProperties.put("error.fld.ValidateTimeStamp",
				"error.fld.Timestamp");

		for (Entry<String, String> newProperty : newProperties.entrySet()) {
			String key = newProperty.getKey();
			String value = newProperty.getValue();
			String propertyValue = StringUtils.defaultIfEmpty(
					(String) props.get(key), "");
			props.remove(key);
			props.put(value, propertyValue);
		}
		// The loop above always sets error.fld.FloatRange, so getProperty cannot return null here,
		// which Properties.put would reject.
		props.put("error.fld.IntRange", props
				.getProperty("error.fld.FloatRange"));
		List<String> keys = new ArrayList<String>(props.stringPropertyNames());
		for (String key : keys) {
			// Only keys starting with scroller. and the exact key error.RegExpr are removed; every
			// other key is kept.
			if (!key.startsWith("scroller.") && !key.equals("error.RegExpr")) {
				continue;
			}
			props.remove(key);
		}
		return props;
	}

	/**
	 * Reads the root element's version attribute; when it is absent the value is an empty string,
	 * which yields no conversions. Parse errors are rethrown as IOException with the parser's
	 * message.
	 */
	private String getVersionValue(IFile sdsProjectFile)
			throws CoreException, IOException {
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(WR4ProjectEntityResolver.INSTANCE);
		String versionValue = null;
		InputStream xmlInStream = null;
		try {
			xmlInStream = sdsProjectFile.getContents();
			Document sdsProjectDocument = reader.read(xmlInStream);
			versionValue = sdsProjectDocument.getRootElement().valueOf("@version");
		} catch (DocumentException e) {
			throw new IOException(e.getLocalizedMessage());
		} finally {
			IOUtils.closeQuietly(xmlInStream);
		}
		return versionValue;
	}

	/**
	 * Applies each version's stylesheet in list order. Each step reads the current SDSProject.xml,
	 * writes the result as <id>_SDSProject.xml in Temp, deletes the original and moves the result
	 * into its place, so the next step reads this step's output.
	 */
	private void convertSDSProjectFile(List<SDSProjectVersion> vers,
			IFile sdsProjectFile, IFolder tempFolder, SubProgressMonitor monitor)
			throws CoreException, TransformerException,
			IOException {
		InputStream xmlInStream = null;
		// One progress unit per version, so an empty chain does no work and only finishes the
		// monitor.
		monitor.beginTask("Converting", vers.size());
		try {
			for (SDSProjectVersion v : vers) {
				IFile tempSDSProjectFile = tempFolder.getFile(v.id + "_"
						+ sdsProjectFile.getName());
				xmlInStream = sdsProjectFile.getContents();
				ByteArrayOutputStream outStream = v.convert(xmlInStream);
				if (outStream != null) {
					tempSDSProjectFile.create(
							new ByteArrayInputStream(outStream.toByteArray()),
							true, null);
				}
				IOUtils.closeQuietly(xmlInStream);
				sdsProjectFile.delete(true, null);
				tempSDSProjectFile.move(sdsProjectFile.getFullPath(), true,
						null);
				monitor.worked(1);
			}
		} finally {
			monitor.done();
			IOUtils.closeQuietly(xmlInStream);
		}
	}

	/**
	 * One upgrade step per VERSION element of the bundled SDSProjectVersions.xml; document order
	 * defines the order of the upgrade chain.
	 */
	static class SDSProjectVersion {

		/**
		 * Loaded once when the class is initialised; if loading fails the error is logged, the
		 * list stays empty and no project is converted.
		 */
		private static final List<SDSProjectVersion> availableList = loadSDSProjectVersions();

		private static List<SDSProjectVersion> loadSDSProjectVersions() {
			List<SDSProjectVersion> list = new ArrayList<SDSProjectVersion>();
			try {

				Bundle bundle = Platform.getBundle("com.cyderex.ide.ui");
				InputStream is = FileLocator.openStream(bundle, new Path("WR4Import/XSL/SDSProjectVersions.xml"), false);
				SAXReader reader = new SAXReader();
				Document versionsDoc = reader.read(is);
				List<Element> elements = versionsDoc.getRootElement().elements("VERSION");
				for (Element elem : elements) {
					SDSProjectVersion version = new SDSProjectVersion(
							elem.valueOf("@id"), "yes".equalsIgnoreCase(elem.valueOf("@automatic-conversion")));
					list.add(version);
					List<Element> changeElements = elem.elements("CHANGE");
					for (Element change : changeElements) {
						version
								.addDescription(change.valueOf("@description"),
										"yes".equalsIgnoreCase(change.valueOf("@highlight")));
					}
				}
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "Unable to load xsl converters",
						"com.cyderex.ide.core");
			}
			return list;
		}

		/**
		 * Returns the versions listed after the one equal to versionValue. Example: for 1.0 with
		 * the list 1.0, 1.1, 1.2 the result is 1.1 and 1.2. An unknown, null or empty value, or
		 * the last listed version, gives an empty list.
		 */
		public final static List<SDSProjectVersion> getSDSProjectVersions(String versionValue) {
			List<SDSProjectVersion> res = new ArrayList<ImportWR4ProjectJob.SDSProjectVersion>();
			if ((availableList == null) || (availableList.isEmpty())
					|| (versionValue == null) || versionValue.equals("")) {
				return res;
			} else {
				boolean start = false;
				for (SDSProjectVersion v : availableList) {
					if (!start && versionValue.equals(v.id)) {
						start = true;
						continue;
					}

					if (start) {
						res.add(v);
					}
				}
			}
			return res;
		}

		private final String id;

		private boolean automaticConversion;

		private List<Description> descriptions;

		private SDSProjectVersion(String id, boolean automaticConversion) {
			this.id = id;
			this.automaticConversion = automaticConversion;
			this.descriptions = new ArrayList<Description>();
		}

		/**
		 * Blank or missing descriptions are dropped after trimming, so only non-empty CHANGE notes
		 * are kept.
		 */
		private void addDescription(String description, boolean highlight) {
			description = StringUtils.defaultIfEmpty(description, "").trim();
			if (!description.equals("")) {
				descriptions.add(new Description(description, highlight));
			}
		}

		public String toString() {

			StringBuffer sb = new StringBuffer();
			sb.append("Version id='" + id + "' automaticConversion='" + automaticConversion + "'\n");
			for (Description descr : descriptions) {
				sb.append("  " + descr + "\n");
			}
			return sb.toString();
		}

		/**
		 * One CHANGE note of a version, with a flag taken from the note's highlight attribute.
		 */
		public static class Description {

			private String value;

			private boolean highlight;

			private Description(String value, boolean highlight) {
				this.value = value;
				this.highlight = highlight;
			}

			public boolean isHighlight() {
				return highlight;
			}

			public String getValue() {
				return value;
			}

			public String toString() {
				return "descr.='" + value + "'  highlight='" + highlight + "'";
			}

		}

		/**
		 * Transforms xmlInStream with the bundled stylesheet sdsproject-reader-<id>.xsl and
		 * returns the result buffer. Any failure, including a missing stylesheet, is rethrown as a
		 * TransformerException naming this version. The input stream is closed here; closing a
		 * ByteArrayOutputStream has no effect, so the returned buffer stays readable.
		 */
		public ByteArrayOutputStream convert(InputStream xmlInStream)
				throws TransformerException {
			ByteArrayOutputStream outStream = null;
			try {
				final Bundle bundle = Platform.getBundle("com.cyderex.ide.ui");
				String path = "WR4Import/XSL/sdsproject-reader-"
				+ id + ".xsl";
				InputStream xslInStream = FileLocator.openStream(bundle,
					new Path(path), false);
				TransformerFactoryImpl factory = new TransformerFactoryImpl();
				StreamSource source = new StreamSource(xslInStream);
				// The system id lets relative includes and imports in the stylesheet go through
				// the resolver below.
				source.setSystemId(path);
				factory.setURIResolver(new URIResolver() {
					
					// Every href is looked up under WR4Import/XSL/ in the plugin bundle, whatever
					// the base; an unreadable entry becomes a TransformerException.
					public Source resolve(String href, String base) throws TransformerException {
						InputStream is = null;
						try {
							is = FileLocator.openStream(bundle,
									new Path("WR4Import/XSL/" + href), false);
							return new StreamSource(is);
						} catch (IOException e) {
							throw new TransformerException("Error in resolver", e);
						}
					}

				});
				Transformer transformer = factory.newTransformer(source);
				transformer.setErrorListener(new ErrorListener() {

					public void error(TransformerException exception)
							throws TransformerException {
					}

					public void fatalError(TransformerException exception)
							throws TransformerException {
					}

					public void warning(TransformerException exception)
							throws TransformerException {
					}
				});
				XMLReader xmlReader = SAXParserFactory.newInstance()
						.newSAXParser().getXMLReader();
				xmlReader.setEntityResolver(WR4ProjectEntityResolver.INSTANCE);
				SAXSource saxSource = new SAXSource(xmlReader,
						new InputSource(xmlInStream));
				outStream = new ByteArrayOutputStream();
				transformer.transform(saxSource, new StreamResult(outStream));
			} catch (Throwable e) {
				TransformerException trExc = new TransformerException(
						"Exception converting to '" + id + "' version.", e);
				throw trExc;
			} finally {
				IOUtils.closeQuietly(xmlInStream);
				IOUtils.closeQuietly(outStream);
			}
			return outStream;
		}

	}

	/**
	 * Lazily built, unmodifiable set of version ids: 3.0.16 plus the id of each bundled
	 * SDSProjectVersion; if that list failed to load, only 3.0.16 is included.
	 */
	private static Set<String> availableVersions = null;

	public static Set<String> getAvailableVersions() {
		if (availableVersions == null) {
			availableVersions = new HashSet<String>();
			availableVersions.add("3.0.16");
			for (SDSProjectVersion projectVersion : SDSProjectVersion.availableList) {
				availableVersions.add(projectVersion.id);
			}
			availableVersions = Collections
					.unmodifiableSet(availableVersions);
		}
		return availableVersions;
	}

}
