/*
 * Runs the Web application generator as an external job. The constructor gathers the inputs: the
 * temporary model and DB config files, the output folder, the unit library folders and the Java
 * project locations taken from referenced projects. runExternal counts the run, clears old error
 * markers, calls generateWebApp and then publishes the errors. generateWebApp waits for workspace
 * builds, fills a parameter map with plug-in folders, encodings, versions, i18n keys and model
 * statistics, and evaluates the Groovy main template of the webapp generator bundle with that map.
 * Afterwards it post-processes the output folder, copies a temporary web.xml if evaluation
 * produced one, and deletes the temporary model and DB config files.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.jobs.ExternalJob;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.ProductUtils;
import com.cyderex.commons.mf.ui.classpath.CydeRexClassPath;
import com.cyderex.commons.net.JobCanceledException;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.resources.ResourceHelper;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.generator.webapp.GeneratorFinalizer;
import com.cyderex.generator.webapp.WebAppGroovyTagProvider;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.AddOldValidationRuleAction;
import com.cyderex.ide.ui.i18n.model.I18NExtensionHelper;
import com.cyderex.ide.ui.resources.GenerationErrorMarker;
import com.cyderex.ide.ui.views.GenerationError;
import com.cyderex.ide.ui.views.GenerationErrorsView;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressConstants2;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

/**
 * The job taking care of the WebApp generation.
 */
public final class GenerateWebAppJob extends ExternalJob {

	/**
	 * Values for phases, which reaches the template as the "phases" parameter. This class tests
	 * only ALL_PHASES, which makes the constructor create the extra i18n bundle file and makes
	 * generateWebApp post-process wr-struts.jar.
	 */
	public static final String ALL_PHASES = "All";
	public static final String LOGIC_PHASE = "Logic";
	public static final String STRUTS13_PAGES_ONLY_PHASE = "Struts13PagesOnly";

	private IFile projectFile;
	private IProject[] referencedProjects;
	/**
	 * Absolute locations of the accessible Java projects without the units nature among
	 * referencedProjects. They are joined with '|' into the javaProjectDirs template parameter.
	 */
	private List<String> javaProjectDirs;

	/**
	 * Temporary model file, passed as projectPath. generateWebApp deletes it when it ends, so the
	 * job must not be run again with it.
	 */
	private File tempProjectFile;
	private File tempDBConfigFile;
	private File outputDir;
	/**
	 * The list passed by the caller is kept as it is and extended with the output folders of
	 * referenced Java projects, so the caller sees those additions.
	 */
	private List<File> unitLibFiles;
	private String phases;
	/**
	 * Stays null unless phases is ALL_PHASES and the model has extra bundle entries. It is passed
	 * to the template as extraI18NBundleFile.
	 */
	private File tempDefaultExtraI18NBundleFile;
	private boolean ignoreStatistics = false;
	
	public GenerateWebAppJob(String jobName, IFile projectFile,
			File tempProjectFile, File tempDBConfigFile, File outputDir,
			List<File> unitLibFiles, String phases,
			IProject[] referencedProjects) {
		super(jobName);
		// Shows this job's progress on the taskbar icon.
		setProperty(IProgressConstants2.SHOW_IN_TASKBAR_ICON_PROPERTY,
				Boolean.TRUE);
		this.projectFile = projectFile;
		this.referencedProjects = referencedProjects;
		this.tempProjectFile = tempProjectFile;
		this.tempDBConfigFile = tempDBConfigFile;
		this.outputDir = outputDir;
		// A null list becomes an empty one, so the project scan below and the template always get
		// a list.
		if (unitLibFiles == null) {
			unitLibFiles = new ArrayList<File>();
		}
		this.unitLibFiles = unitLibFiles;
		this.phases = phases;
		if (ALL_PHASES.equals(phases)) {
			tempDefaultExtraI18NBundleFile = createTempExtraI18NBundleFile(projectFile);
		}
		// Any failure while scanning referenced projects is swallowed. javaProjectDirs and
		// unitLibFiles may then be only partly filled, but the job is still built.
		try {
			javaProjectDirs = new ArrayList<String>();
			if (referencedProjects != null) {
				for (int i = 0; i < referencedProjects.length; i++) {
					IProject refProject = referencedProjects[i];
					// Only accessible Java projects without the
					// "com.cyderex.ide.units.wrunitsnature" nature contribute. Their location
					// goes to javaProjectDirs, and their output folder to unitLibFiles when it
					// resolves to an existing directory.
					if (refProject.isAccessible()
							&& refProject
									.hasNature(JavaCore.NATURE_ID)
							&& !refProject
									.hasNature("com.cyderex.ide.units.wrunitsnature")) {
						javaProjectDirs
								.add(refProject.getLocation().toFile()
										.getAbsolutePath());
						IJavaProject javaProject = JavaCore.create(refProject);
						try {
							// The output location is workspace-relative (for example /proj/bin).
							// It is resolved to a workspace member and then to its file-system
							// location.
							IPath projectRelPath = javaProject
									.getOutputLocation();
							IResource res = ResourcesPlugin.getWorkspace()
									.getRoot().findMember(projectRelPath);
							if (res != null) {
								File binFolder = new File(res.getLocation()
										.toOSString());
								if (binFolder.exists() && binFolder.isDirectory()) {
									unitLibFiles.add(binFolder);
								}
							}
						} catch (Throwable e) {
							// Fail Safe only
						}
					}
				}
			}
		} catch (Throwable e) {
			// Fail Safe only
		}
	}

	public void setIgnoreStatistics(boolean ignoreStatistics) {
		this.ignoreStatistics = ignoreStatistics;
	}
	
	/**
	 * Creates an extra i18n default bundle temporary file for the given Web project
	 *
	 * @param projectFile the project Web file
	 * @return the temporary file, or <code>null</code> if there are no extra entries or it could not be created
	 */
	public static File createTempExtraI18NBundleFile(IFile projectFile) {
		// Returns null when the model is not a Web project, when it has no extra entries, or when
		// any step throws. Failures are logged, not propagated.
		try {
			IMFRootElement rootElement = MFPlugin.getDefault().getModel(projectFile);
			if (!(rootElement instanceof IWebProject)) {
				return null;
			}
			IWebProject webProject = (IWebProject) rootElement;
			Set<Pair<String, String>> entries = I18NExtensionHelper.getExtraDefaultBundleEntries(webProject);
			if (entries == null || entries.isEmpty()) {
				return null;
			}
			Properties props = new Properties();
			for (Pair<String, String> pair : entries) {
				props.put(pair.first, pair.second);
			}
			// The file is deleted only when the JVM exits, so it outlives this job.
			File tempFile = File.createTempFile("ExtraBundleEntries", ".properties");
			tempFile.deleteOnExit();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(tempFile);
				props.store(out, null);
			} finally {
				IOUtils.closeQuietly(out);
			}
			return tempFile;
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "Unable to compute the extra default bundle entries",
					"com.cyderex.ide.ui");
		}
		return null;
	}

	/**
	 * Units are the direct children of every ContentUnits and OperationUnits element. Pages are
	 * the Page elements whose parent is a SiteView, Area or HybridModule, returned by the model as
	 * a count string. Example: two ContentUnits with 3 and 4 children plus one OperationUnits with
	 * 2 give units = "9". A model that is not a Web project yields an empty map.
	 */
	private Map<String, String> computeModelStatistics() {
		Map<String, String> statistics = new HashMap<String, String>();
		IMFRootElement rootElement = MFPlugin.getDefault().getModel(projectFile);
		if (rootElement instanceof IWebProject) {
			IWebProject model = (IWebProject) rootElement;
			int units = 0;
			Iterator<IContentUnits> iterator = model.<IContentUnits>selectElements("get-by-qname('ContentUnits')").iterator();
			while (iterator.hasNext()) {
				units += iterator.next().selectElements("*").size();
			}
			Iterator<IOperationUnits> operationIterator = model.<IOperationUnits>selectElements("get-by-qname('OperationUnits')")
					.iterator();
			while (operationIterator.hasNext()) {
				units += operationIterator.next().selectElements("*").size();
			}
			String pages = model.valueOf("count(get-by-qname('Page')"
					+ "[parent::SiteView or parent::Area or parent::HybridModule])");
			statistics.put("units", Integer.toString(units));
			statistics.put("pages", pages);
			return statistics;
		}
		return statistics;
	}

	/**
	 * Old markers are cleared before generation so that the errors shown afterwards belong to this
	 * run only. A JobCanceledException counts as success, a CoreException returns its own status,
	 * and any other failure becomes an ERROR status; the monitor is finished in every case.
	 */
	protected IStatus runExternal(IProgressMonitor monitor, int port) {
		try {
			// start clock
			long t = System.currentTimeMillis();

			// count generation
			if (!ignoreStatistics) {
				// Skipped when setIgnoreStatistics(true) was called before the run.
				UsageStatisticsManager.UsageStatisticsType.WEB_GENERATION.increment();
			}

			// clear workspace markers
			clearGenerationErrors();
			// generate
			generateWebApp(monitor, port);
			// create markers
			showGenerationErrors(projectFile);
			// show elapsed time
			MFUIPlugin.showTimeMessage(getName(), System.currentTimeMillis() - t);
			return Status.OK_STATUS;
		} catch (final JobCanceledException e) {
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		} catch (Throwable e) {
			return new Status(Status.ERROR, "com.cyderex.ide.ui", Status.OK,
					"Unable to generate the Web application", e);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Generates the Web application by evaluating the main template.
	 * 
	 * @param monitor
	 * @param port the event socket port
	 * @throws CoreException
	 * @throws IOException
	 * @throws TransformException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws DocumentException
	 * @throws InterruptedException
	 */
	protected void generateWebApp(IProgressMonitor monitor, int port) throws CoreException, IOException,
			TransformException, DocumentException, SAXException, ParserConfigurationException, InterruptedException {
		// 201 work units: 1 for waiting on builds and 200 handed to the main monitor for the
		// template run.
		monitor.beginTask(getName(), 1 + 200);

		// wait for Eclipse builds to complete
		MFUIPlugin.waitForBuilds(new SubProgressMonitor(monitor, 1));

		// Declared outside the try so that the finally block can still read the "wr" entry after
		// evaluation.
		Map<String, Object> params = new HashMap<String, Object>();

		try {
			// compute generation time
			String generationTime = new SimpleDateFormat("yyyyMMddmm").format(new Date());

			// init main job monitor
			initMainMonitor(new SubProgressMonitor(monitor, 200));

			// compute params
			Bundle webAppBundle = Platform.getBundle("com.cyderex.generator.webapp");
			// toFileURL extracts the bundle entry to disk when needed, so a File can be built from
			// the URL's path.
			URL mainTemplateURL = FileLocator.toFileURL(webAppBundle.getEntry("WebApp/Main.template"));
			File mainTemplateFile = new File(mainTemplateURL.getFile());
			params.put("enableURLKeywordsPreference", WRUIPlugin.getDefault().getPreferenceStore().getBoolean(
					"MODELING_SHOW_URL_KEYWORDS"));
			params.put("phases", phases);
			params.put("eventSocketPort", Integer.toString(port));
			URL webappPluginURL = FileLocator.toFileURL(webAppBundle.getEntry("/"));
			params.put("webappPluginDir", new File(webappPluginURL.getFile()).getAbsolutePath());
			Bundle helpersBundle = Platform.getBundle("com.cyderex.generator.helpers");
			URL helpersURL = FileLocator.toFileURL(helpersBundle.getEntry("/"));
			params.put("helpersPluginDir", new File(helpersURL.getFile()).getAbsolutePath());
			Bundle uiPluginBundle = Platform.getBundle("com.cyderex.ide.ui");
			URL uiPluginURL = FileLocator.toFileURL(uiPluginBundle.getEntry("/"));
			params.put("uiPluginDir", new File(uiPluginURL.getFile()).getAbsolutePath());
			// Multi-valued paths reach the template as single strings joined with '|'.
			params.put("unitPluginDirs", StringUtils.join(
					UnitsPlugin.getUnitModel().getAbsolutePaths(referencedProjects), '|'));
			params.put("stylePluginDirs", StringUtils.join(
					StylesPlugin.getStyleModel().getNamesAndAbsolutePaths(referencedProjects), '|'));
			params.put("javaProjectDirs", StringUtils.join(javaProjectDirs, '|'));
			params.put("projectPath", tempProjectFile.getAbsolutePath());
			params.put("dbConfigPath", tempDBConfigFile.getAbsolutePath());
			params.put("projectDir", projectFile.getLocation().toFile().getParentFile().getAbsolutePath());
			params.put("projectName", projectFile.getProject().getName());
			params.put("libDirs", StringUtils.join(CydeRexClassPath.getSharedLibDirsPaths(), "|"));
			params.put("unitLibFiles", unitLibFiles);
			URL rtxURL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.rtx").getEntry("/"));
			params.put("rtxDir", new File(rtxURL.getFile()).getAbsolutePath());
			URL rtxDebugURL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.debug").getEntry("/"));
			params.put("rtxDebugDir", new File(rtxDebugURL.getFile()).getAbsolutePath());
			URL struts13URL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.struts13").getEntry("/"));
			params.put("struts13Dir", new File(struts13URL.getFile()).getAbsolutePath());
			URL libsDir = FileLocator.toFileURL(Platform.getBundle("com.cyderex.commons.libs").getEntry("/"));
			params.put("libsDir", new File(libsDir.getFile()).getAbsolutePath());
			URL commonsTransformURL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.commons.transform")
					.getEntry("/"));
			params.put("commonsTransformDir", new File(commonsTransformURL.getFile()).getAbsolutePath());
			params.put("defaultEncoding", getDefaultRuntimeEncoding());
			params.put("fileEncodings", getRuntimeFileEncodings());
			params.put("wrVersion", getIDEFeatureVersion());
			params.put("generationTime", generationTime);
			params.put("extraI18NBundleFile", tempDefaultExtraI18NBundleFile);
			params.put("allBundleKeys", I18NExtensionHelper.getAllBundleKeys(projectFile));
			params.put("wrVersion", ProductUtils.getVersion());
			params.put("wrBuildId", ProductUtils.getBuildId());
			params.put("wrModelStatistics", computeModelStatistics());
			boolean oldValidationRules = AddOldValidationRuleAction.enableOldValidationRules(MFPlugin.getDefault()
					.getModel(projectFile), true);
			params.put("wrGenerateOldValidationRules", oldValidationRules);

			// evaluate main template
			WebAppGroovyTagProvider tagProvider = new WebAppGroovyTagProvider();
			tagProvider.init(params);
			GroovyTemplate mainTemplate = GroovyHelper.REGISTRY.getGroovyTemplate(mainTemplateFile, tagProvider,
					GroovyHelper.CLASS_LOADER);
			// Added after tagProvider.init, so init received the map without this key.
			params.put("ajaxActivated", true);
			// Evaluation reads params and may add entries to it; the finally block looks for a
			// "wr" map among them.
			mainTemplate.evaluate(params, null);
		} finally {
			// Runs only for full generations, and also when evaluation failed. Any error here is
			// ignored so that the cleanup below still runs.
			try {
				if (ALL_PHASES.equals(phases)) {
					// When isBombRT is set, the constant in the jar is replaced with the
					// configured expiration time in milliseconds; otherwise it is replaced with
					// -1.
					if (Engine.getCurrentConfiguration().isBombRT()) {
						GeneratorFinalizer.replaceConstantValue(new File(outputDir, "WEB-INF/lib/wr-struts.jar")
								.getAbsolutePath(), 281926176L, Engine.getCurrentConfiguration().getExpirationDate()
								.getTime());
					} else {
						GeneratorFinalizer.replaceConstantValue(new File(outputDir, "WEB-INF/lib/wr-struts.jar")
								.getAbsolutePath(), 281926176L, -1L);
					}
				}
			} catch (Throwable t) {
				// Fail Safe only
			}
			// try to extract temporary web.xml and use that if present
			Map<?, ?> wrMap = (Map<?, ?>) params.get("wr");
			// This method never puts "wr", so the entry exists only if the template or tag
			// provider added it. When it holds a temp.webxml file, that file overwrites
			// WEB-INF/web.xml in the output and is then deleted.
			if (wrMap != null) {
				File tempWebXMLFile = (File) wrMap.get("temp.webxml");
				if (tempWebXMLFile != null) {

					File targetFile = new File(outputDir, "WEB-INF/web.xml");
					FileUtils.copyFile(tempWebXMLFile, targetFile, false);
					try {
						tempWebXMLFile.delete();
					} catch (Throwable t) {
						// if the temporary file cannot be deleted, just go on
					}
				}
			}
			// The temporary model and DB config files are deleted whether or not generation
			// succeeded.
			if (tempProjectFile != null) {
				tempProjectFile.delete();
			}
			if (tempDBConfigFile != null) {
				tempDBConfigFile.delete();
			}
			// release the parameters
			params.clear();
			params = null;
			monitor.done();
		}
	}

	/**
	 * Clears the generation error markers in the workspace.
	 */
	public static void clearGenerationErrors() {
		// Clears markers across the whole workspace root, not only in this project.
		GenerationErrorMarker.clearErrors(ResourcesPlugin.getWorkspace().getRoot());
	}

	/**
	 * Refreshes the project and shows the generation errors in the generation errors view.
	 * 
	 * @param projectFile
	 */
	public static void showGenerationErrors(final IFile projectFile) {
		try {
			// Refreshes one level of the project and of its .Temp~ folder so that files written by
			// the external generator are visible before the errors are read. A refresh failure is
			// ignored.
			projectFile.getProject().refreshLocal(IResource.DEPTH_ONE, null);
			IResource tempFolder = projectFile.getProject().findMember(".Temp~");
			if (tempFolder != null) {
				tempFolder.refreshLocal(IResource.DEPTH_ONE, null);
			}
		} catch (CoreException e) {
		}
		Display asyncDisplay = PlatformUI.getWorkbench().getDisplay();
		// The view work must run on the UI thread, so it is queued with asyncExec and runs after
		// this method has returned.
		asyncDisplay.asyncExec(new Runnable() {
			public void run() {
				try {
					IWorkbenchPage page = Workbenches.getActivePage();
					List<GenerationError> errors = GenerationError.readErrors(projectFile);
					GenerationErrorsView view = null;
					// With no errors, the view is only updated if it is already open. With errors,
					// the view is opened as visible without being activated, and each error then
					// gets a template problem marker.
					if (errors.isEmpty()) {
						view = (GenerationErrorsView) page.findView(IWRUIConstants.ID_GENERATION_ERRORS_VIEW);
					} else {
						view = (GenerationErrorsView) page.showView(IWRUIConstants.ID_GENERATION_ERRORS_VIEW, null,
								IWorkbenchPage.VIEW_VISIBLE);
					}
					if (view != null) {
						view.setGenerationErrors(errors);
					}
					for (GenerationError error : errors) {
						error.markTemplateEvaluateProblem();
					}
				} catch (PartInitException e) {
				}
			}
		});
	}

	/**
	 * Reads the IDE feature version from the installed bundle groups
	 * 
	 * @return The IDE version, or <code>null</code> if not found
	 */
	public static final String getIDEFeatureVersion() {
		// The first bundle group with identifier "com.cyderex.ide" wins.
		IBundleGroupProvider[] providers = Platform.getBundleGroupProviders();
		if (providers != null) {
			for (IBundleGroupProvider provider : providers) {
				for (IBundleGroup bundleGroup : provider.getBundleGroups()) {
					if ("com.cyderex.ide".equals(bundleGroup.getIdentifier())) {
						return bundleGroup.getVersion();
					}
				}
			}
		}
		return null;
	}

	/**
	 * @return the default charset of the WebContent folder
	 */
	private String getDefaultRuntimeEncoding() {
		// Resolves the charset for the WebContent folder; the result is passed to the template as
		// defaultEncoding.
		return ResourceHelper.getContextualDefaultCharset(projectFile.getProject().getFolder("WebContent"), null);
	}

	/**
	 * @return the charsets of the WebContent files, keyed by their path relative to WebContent
	 */
	private Map<String, String> getRuntimeFileEncodings() {
		final Map<String, String> result = new HashMap<String, String>();
		final IFolder webContent = projectFile.getProject().getFolder("WebContent");
		if (webContent == null || !webContent.exists()) {
			return result;
		}
		// Number of leading segments to strip from project-relative paths. For example, it is 1
		// for WebContent, so WebContent/css/a.css is keyed as css/a.css.
		final int segments = webContent.getProjectRelativePath().segmentCount();
		try {
			webContent.accept(new IResourceVisitor() {
				public boolean visit(IResource resource) throws CoreException {
					// Returning true for the folder and its subfolders keeps the visit going down
					// the tree, while files return false. Files whose charset resolves to null are
					// left out of the map.
					if (resource == null || (!(resource instanceof IFile))) {
						return true;
					}
					IFile file = (IFile) resource;
					String charset = ResourceHelper.getContextualDefaultCharset(file, webContent);
					if (charset != null) {
						result.put(file.getProjectRelativePath().removeFirstSegments(segments).toString(), charset);
					}
					return false;
				}
			});
		} catch (CoreException e) {
			// On a visit failure, the map keeps the entries collected so far.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Makes job-family queries match every instance of this class, for example a find passed
	 * GenerateWebAppJob.class.
	 */
	public boolean belongsTo(Object family) {
		return getClass().equals(family);
	}

}
