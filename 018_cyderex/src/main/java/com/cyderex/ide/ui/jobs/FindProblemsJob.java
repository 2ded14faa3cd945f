/*
 * Runs the external problem-finding pass for one project file. It fills a parameter map with
 * plugin directories, project names and unit and style data, then evaluates a Groovy main template
 * that writes .Temp~/Warnings.xml next to the project file. It reads that XML back and clears the
 * old problem markers. A separate workspace job then creates a marker for each Warning whose
 * severity is not set to ignore, and the XML is rewritten pretty-printed. After the pass,
 * runExternal asks the UI thread to show the Problems view, and the temporary project and DB
 * config files are deleted whether the pass succeeds or not.
 */
package com.cyderex.ide.ui.jobs;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.jobs.ExternalJob;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.classpath.CydeRexClassPath;
import com.cyderex.commons.net.JobCanceledException;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.generator.webapp.WebAppGroovyTagProvider;
import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.preferences.WarningType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.UnitWarningPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

public final class FindProblemsJob extends ExternalJob {

	private IFile projectFile;
	/**
	 * Deleted in the finally block of findProblems, so a second run of the same job instance would
	 * point the template at a missing file.
	 */
	private File tempProjectFile;
	private File tempDBConfigFile;
	/**
	 * Passed to the template unchanged as the "phases" parameter.
	 */
	private String phases;
	private IProject[] referencedProjects;
	/**
	 * Handed to the template by reference under the same key; this job never reads or changes it.
	 */
	private final Map<String, Set<String>> idsByFinalIdMap;
	
	// Instantiates the client job
	public FindProblemsJob(String jobName, IFile projectToTest, File tempProject, File tempDBConfig, String phases, IProject[] referencedProjects, Map<String, Set<String>> idsByFinalIdMap) {
		super(jobName);
		// Marks the job as user-initiated, so the platform shows its progress to the user rather
		// than running it silently.
		setUser(true);
		this.projectFile = projectToTest;
		this.tempProjectFile = tempProject;
		this.tempDBConfigFile = tempDBConfig;
		this.phases = phases;
		this.referencedProjects = referencedProjects;
		this.idsByFinalIdMap = idsByFinalIdMap;
	}

	// Task of the job, includes data collection and call to Groovy generator
	@Override
	protected final IStatus runExternal(IProgressMonitor monitor, int port) {
		try {
			findProblems(monitor, port);

			Display asyncDisplay = PlatformUI.getWorkbench().getDisplay();
			// Opening a view must happen on the UI thread, while this method runs in a background
			// job, hence the asyncExec; it is queued only after findProblems returns without
			// throwing.
			asyncDisplay.asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						IWorkbenchPage page = Workbenches.getActivePage();
						if (page != null){	 //Page may be null at startup
							page.showView("org.eclipse.ui.views.ProblemView", null, IWorkbenchPage.VIEW_VISIBLE);
						}
					} catch (PartInitException ex) {} 
				}
			});
			
			return Status.OK_STATUS;
		} catch (JobCanceledException e) {
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		} catch (Throwable t) {
			// Any other failure, including runtime errors from the template, is wrapped in an
			// ERROR status that carries the cause.
			return new Status(Status.ERROR, "com.cyderex.ide.ui", 0, "Unable to find problems", t);
		} finally {
			monitor.done();
		}
	}

	
	// Collects config data and generates warning file
	private void findProblems(IProgressMonitor monitor, int port) throws CoreException, IOException, TransformException, DocumentException, SAXException, ParserConfigurationException, InterruptedException {
		// The 181 units split as 1 for waiting on builds, 10 for the cleanup, 150 for the
		// sub-monitor, then 10 after generation and 10 after serialization.
		monitor.beginTask(this.getName(), 181);

		MFUIPlugin.waitForBuilds(new SubProgressMonitor(monitor, 1));
		
		Map<String, Object> params = new HashMap<String, Object>();
		Writer writer = null;
		try {
			// Delete a previously generated output warnings file (if any)
			IResource outputWarningsFile = projectFile.getParent().findMember(new Path(".Temp~/Warnings.xml"));
			if (outputWarningsFile != null && outputWarningsFile.isAccessible()){
				if ((outputWarningsFile instanceof IFile)){
					outputWarningsFile.delete(true, null);
				}
			}
			monitor.worked(10);
			
			// Selects a main template for warning processing and passes it a few parameters
			initMainMonitor(new SubProgressMonitor(monitor, 150));
			Bundle uiPluginBundle = Platform.getBundle("com.cyderex.ide.ui");
			// FileLocator.toFileURL yields a file: URL, extracting the bundle content to disk when
			// needed, so the template receives real filesystem paths.
			URL uiPluginURL = FileLocator.toFileURL(uiPluginBundle.getEntry("/"));
			URL mainTemplateURL = FileLocator.toFileURL(uiPluginBundle.getEntry("Warnings/Main.template"));
			params.put("uiPluginDir", new File(uiPluginURL.getFile()).getAbsolutePath());
			File mainTemplateFile = new File(mainTemplateURL.getFile());
			params.put("phases", this.phases);
			params.put("eventSocketPort", Integer.toString(port));
			Bundle helpersBundle = Platform.getBundle("com.cyderex.generator.helpers");
			URL helpersURL = FileLocator.toFileURL(helpersBundle.getEntry("/"));
			params.put("helpersPluginDir", new File(helpersURL.getFile()).getAbsolutePath());
			// Multi-valued parameters are joined with '|'; for example, two unit paths a and b
			// become "a|b".
			params.put("unitPluginDirs", StringUtils.join(UnitsPlugin.getUnitModel().getAbsolutePaths(referencedProjects), '|'));
			params.put("stylePluginDirs", StringUtils.join(StylesPlugin.getStyleModel().getNamesAndAbsolutePaths(referencedProjects), '|'));
			params.put("deploymentTaskTypes", DeploymentTaskType.ids());
			params.put("referencedProjects", this.getReferencedProjectsNames());
			params.put("availableWorkspaceProjects", this.getAvailableWorkspaceProjects());
			params.put("projectPath", tempProjectFile.getAbsolutePath());
			params.put("dbConfigPath", tempDBConfigFile.getAbsolutePath());
			params.put("projectDir", projectFile.getLocation().toFile().getParentFile().getAbsolutePath());
			// The returned URL is discarded; the call only has the effect of resolving the lib
			// entry to the file system.
			FileLocator.toFileURL(Platform.getBundle("com.cyderex.commons.libs").getEntry("lib"));
			params.put("libDirs", StringUtils.join(
					CydeRexClassPath.getSharedLibDirsPaths(),
					"|"));
			URL rtxURL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.rtx").getEntry("/"));
			params.put("rtxDir", new File(rtxURL.getFile()).getAbsolutePath());
			URL rtxDebugURL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.debug").getEntry("/"));
			params.put("rtxDebugDir", new File(rtxDebugURL.getFile()).getAbsolutePath());
			URL struts13URL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.struts13").getEntry("/"));
			params.put("struts13Dir", new File(struts13URL.getFile()).getAbsolutePath());
			URL libsDir = FileLocator.toFileURL(Platform.getBundle("com.cyderex.commons.libs").getEntry("/"));
			params.put("libsDir", new File(libsDir.getFile()).getAbsolutePath());
			
			params.put("idsByFinalIdMap", this.idsByFinalIdMap);
			
			// The map is put into params before it is filled; because params holds the same
			// object, the later puts are visible to the template.
			Map<String, List<String>> specialpages = Maps.newHashMap();
			params.put("specialpages", specialpages);
	        for (IStylePage.Type type: IStylePage.Type.values()) {
				// One entry per style page type: the key is the type's attribute name and the
				// value lists the style page names from the referenced projects.
				specialpages.put(type.getAttributeName(), Lists.newArrayList(StylesPlugin
						.getStyleModel().getStylePageNames(type, this.referencedProjects)));
			}
				
			// Loads the main template and evaluates it into the warnings file
			// by calling the GroovyHelper API
			WebAppGroovyTagProvider tagProvider = new WebAppGroovyTagProvider();
			// The tag provider gets the same params map that is later passed to evaluate.
			tagProvider.init(params);
			GroovyTemplate mainTemplate = GroovyHelper.REGISTRY
					.getGroovyTemplate(mainTemplateFile, tagProvider,
							GroovyHelper.CLASS_LOADER);
			// This builds the same .Temp~/Warnings.xml location as the workspace path above, but
			// through java.io, because the template writes through a plain Writer.
			File outputFile = new File(projectFile.getLocation().toFile()
					.getParentFile(), ".Temp~/Warnings.xml");
			// Creates .Temp~ if it does not exist yet.
			outputFile.getParentFile().mkdirs();
			writer = new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8");
			mainTemplate.evaluate(params, writer);
			// Closed here so the content is flushed before the refresh; the second close in the
			// finally block is then harmless.
			IOUtils.closeQuietly(writer);
			// The file was written outside the workspace API, so two refreshes are needed: the
			// parent at depth one picks up the .Temp~ folder, then the folder at depth one picks
			// up Warnings.xml. Without them, findMember below would not see a newly created file.
			projectFile.getParent().refreshLocal(IResource.DEPTH_ONE, null);
			projectFile.getParent().findMember(".Temp~").refreshLocal(IResource.DEPTH_ONE, null);
			outputWarningsFile = projectFile.getParent().findMember(new Path(".Temp~/Warnings.xml"));
			monitor.worked(10);
			
			// Removes all problem markers and creates new markers in the project file
			projectFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			
			// Reads the warning message file from the .Temp~ temporary directory
			SAXReader saxReader = new SAXReader();
			saxReader.setEncoding("UTF-8");
			InputStream inStream = null;
			Document outputDoc = null;
			try{
				// The cast relies on the refresh above having made Warnings.xml visible as a file.
				inStream = ((IFile) outputWarningsFile).getContents();
				outputDoc = saxReader.read(inStream);
			} finally{
				IOUtils.closeQuietly(inStream);
			}
			
			// Parses the warning document and creates corresponding IMarker items.
			final List<Element> warnings = outputDoc.selectNodes("Warnings/Warning");
			final boolean hasWarnings = !warnings.isEmpty();
			// With no warnings, no marker job is scheduled, and the deletion above leaves the
			// project file without problem markers.
			if (hasWarnings) {
				WorkspaceJob markersJob = new WorkspaceJob("CydeRex problems marker updater job") {
			          @Override
			          public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {						
			        	  createMarkers(warnings, monitor);
			              return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
			          }
			      };
			      // The marker rule on the project file limits the new job to that file's markers;
			      // it runs after findProblems has returned and the temporary files are gone.
			      markersJob.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(projectFile));
			      markersJob.schedule();
			} 
			
			// Serializes the XML document to a file.
			StringWriter sw = new StringWriter();
			OutputFormat outFormat = OutputFormat.createPrettyPrint();
			outFormat.setEncoding("UTF-8");
			XMLWriter xmlWriter = new XMLWriter(sw, outFormat);
			// Characters above 127 are written as character references, so the rewritten file
			// stays ASCII even though it declares UTF-8.
			xmlWriter.setMaximumAllowedCharacter(127);
			xmlWriter.write(outputDoc);
			xmlWriter.flush();
			xmlWriter.close();
			((IFile) outputWarningsFile).setContents(IOUtils.toInputStream(sw.toString(),"UTF-8"), true,
					true, null);
			
			
			monitor.worked(10);
			 
		} finally {
			// Runs even when generation fails; the boolean result of delete is not checked.
			if (tempProjectFile != null){
				tempProjectFile.delete(); // ignores errors
			}
			if (tempDBConfigFile != null){
				tempDBConfigFile.delete(); // ignores errors
			}
			params.clear();
			params = null;
			IOUtils.closeQuietly(writer);
			monitor.done();
		}
	}
	
	/**
	 * Builds a map from warning key to marker severity out of the preferences, then turns each
	 * warning element into a marker on the project file.
	 */
	private void createMarkers(final List<Element> warnings, IProgressMonitor monitor) throws CoreException{
		Map<String, Integer> severityWarningMap = new HashMap<String, Integer>();
		IPreferenceStore preferenceStore = WRUIPlugin.getDefault()
				.getPreferenceStore();
		// A preference of ERROR or WARNING maps to the marker constant, and IGNORE maps to -1,
		// which marks the warning as skipped. Any other value, such as an unset preference, leaves
		// the key out of the map.
		for (WarningType type : WarningType.values()) {
			String warningKey = type.name();
			String severityName = preferenceStore
					.getString(warningKey);
			Integer severity = null;
			if (WarningType.Severity.ERROR.toString().equals(
					severityName)) {
				severity = IMarker.SEVERITY_ERROR;
			} else if (WarningType.Severity.WARNING.toString()
					.equals(severityName)) {
				severity = IMarker.SEVERITY_WARNING;
			} else if (WarningType.Severity.IGNORE.toString()
					.equals(severityName)) {
				severity = -1;
			}
			if (severity != null) {
				severityWarningMap.put(warningKey,
						severity);
			}
		}
		// Unit warning keys are seen once: the first unit project that declares a key sets its
		// default severity, and later duplicates are skipped. A key the user never set therefore
		// resolves to that unit's default.
		Set<String> unitWarningKeys = new HashSet<String>();
		for (IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(referencedProjects)) {
			for (UnitWarningPreference pref : unitProject.getWarningPreferences()) {
				if (!unitWarningKeys.contains(pref.getKey())) {
					unitWarningKeys.add(pref.getKey());
					preferenceStore.setDefault(pref.getKey(), pref
							.getSeverity().name());
					String severityName = preferenceStore
							.getString(pref.getKey());
					Integer severity = null;
					if (WarningType.Severity.ERROR.toString()
							.equals(severityName)) {
						severity = IMarker.SEVERITY_ERROR;
					} else if (WarningType.Severity.WARNING.toString()
							.equals(severityName)) {
						severity = IMarker.SEVERITY_WARNING;
					} else if (WarningType.Severity.IGNORE.toString()
							.equals(severityName)) {
						severity = -1;
					}
					if (severity != null) {
						severityWarningMap.put(pref.getKey(),
								severity);
					}
				}
			}
		}
		
		// Parses the warning document and creates corresponding IMarker items.
		Iterator<Element> warningIterator = warnings.iterator();
		// Stops early when the monitor is cancelled; markers already created are kept.
		while (warningIterator.hasNext() && !monitor.isCanceled()) {
			Element warning = warningIterator.next();
			String key = warning.valueOf("@key");
			// With no mapped severity, error="true" gives ERROR and any other value gives WARNING.
			// A mapped -1 skips the warning, and a mapped ERROR or WARNING is used as is.
			Integer severity = severityWarningMap.get(key);
			if (severity == null && warning.valueOf("@error").equals("true")) {
				severity = IMarker.SEVERITY_ERROR;
			} else if (severity == null
					&& !warning.valueOf("@error").equals(
							"true")) {
				severity = IMarker.SEVERITY_WARNING;
			} else if (severity != null && severity < 0) {
				continue;
			}

			IMarker marker = projectFile.createMarker("com.cyderex.ide.core.problem");
				marker.setAttribute(IMarker.SEVERITY, severity.intValue());
				marker
						.setAttribute("LOCATIONS", warning
								.valueOf("@xpath"));
				marker.setAttribute("GRAPHEDITOR_PATH",
						warning.valueOf("@rootXPath"));
				marker.setAttribute("GRAPHEDITOR_INPUT_PATH", warning.valueOf("@graphEditorInputPath"));
				marker.setAttribute("key", key);
				
				// Takes the text of the child Message element.
				String msg = warning.valueOf("string(Message)");
				marker.setAttribute(IMarker.MESSAGE,
						msg);
				// An absent or empty label falls back to the XPath.
				String label = warning.valueOf("@label");
				if (label.equals("")) {
					label = warning.valueOf("@xpath");
				}
				
				marker.setAttribute("org.eclipse.ui.views.markers.name",
						label);
				marker.setAttribute(IMarker.LINE_NUMBER, 0);
				marker.setAttribute("PROPERTY_TAB_ID", warning.valueOf("@tab"));
				// Only Resolution elements that have a class attribute are numbered, from 1. For
				// example, class="Fix" with target="x" and text "Do it" gives resolution.1=Fix,
				// resolution.1.Fix.target=x and resolution.1.Fix.description="Do it"; a Resolution
				// without a class takes no number.
				int resolutionIndex = 1;
				Iterator<?> resolutions = warning
						.elementIterator("Resolution");
				while (resolutions.hasNext()) {
					Element resolution = (Element) resolutions.next();
					String resClass = resolution.attributeValue("class",
							"");
					if (!resClass.equals("")) {
						marker.setAttribute("resolution."
								+ resolutionIndex, resClass);
						Iterator<?> attributes = resolution
								.attributeIterator();
						while (attributes.hasNext()) {
							Attribute attr = (Attribute) attributes
									.next();
							String attrName = attr.getName();
							if (!attrName.equals("class")) {
								String attrValue = attr.getValue();
								marker.setAttribute(
										"resolution." + resolutionIndex
												+ "." + resClass + "."
												+ attrName, attrValue);
							}
						}
						marker.setAttribute("resolution."
								+ resolutionIndex + "." + resClass + "."
								+ "description",
								resolution.valueOf("string(.)"));
						resolutionIndex += 1;
					}
				}
						
		}
		
	}

	// Produces a list with the names of referenced projects.
	private List<String> getReferencedProjectsNames() {
		// A null project array gives an empty list instead of null.
		List<String> names = new ArrayList<String>();
		if (referencedProjects != null) {
			for (IProject proj : referencedProjects) {
				names.add(proj.getName());
			}
			return names;
		} else {
			return names;
		}
	}

	// Produces a list with the names of available workspace projects.
	private List<String> getAvailableWorkspaceProjects() {
		List<String> names = new ArrayList<String>();
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
				.getProjects();
		for (IProject proj : projects) {
			// Closed or missing projects are left out of the list.
			if (proj.isAccessible()) {
				names.add(proj.getName());
			}
		}
		return names;
	}
}
