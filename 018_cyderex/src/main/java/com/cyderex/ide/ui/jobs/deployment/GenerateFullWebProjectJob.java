/*
 * Generates a complete web application into the deployment folder by evaluating a Groovy main
 * template with a large parameter map. doRun first creates the extra i18n bundle file and collects
 * referenced Java projects, meaning their folders and their output directories, and then calls
 * generateWebApp. generateWebApp gathers bundle locations, preferences, model statistics and file
 * encodings into that map and evaluates the template. Its finally block then post-processes a jar,
 * copies a generated web.xml into place and deletes the temporary project and database files.
 * projectFile, tempProjectFile and tempDBConfigFile must be set before the job runs, because
 * generateWebApp dereferences them while it builds the map.
 */
package com.cyderex.ide.ui.jobs.deployment;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.ProductUtils;
import com.cyderex.commons.mf.ui.classpath.CydeRexClassPath;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.resources.ResourceHelper;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.generator.webapp.GeneratorFinalizer;
import com.cyderex.generator.webapp.WebAppGroovyTagProvider;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.AddOldValidationRuleAction;
import com.cyderex.ide.ui.i18n.model.I18NExtensionHelper;
import com.cyderex.ide.ui.jobs.GenerateWebAppJob;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Bundle;

/**
 * Generates the complete web application by evaluating WebApp/Main.template from the
 * com.cyderex.generator.webapp bundle. projectFile, tempProjectFile, tempDBConfigFile and the
 * unit library list must be set before the job runs.
 */
public class GenerateFullWebProjectJob extends DeploymentJob {
    private String deplConfId;
    private IFile projectFile;
    private File tempProjectFile;
    private File tempDBConfigFile;
    /**
     * When null, doRun skips the Java project scan and javaProjectDirs stays empty.
     */
    private IProject[] referencedProjects;
    /**
     * Passed to the template as "unitLibFiles". doRun appends the output folders of referenced
     * Java projects to this same list, so a list given to setUnitLibraryFiles is changed in place.
     */
    private List<File> unitLibFiles;
    /**
     * Absolute folder paths of the qualifying referenced Java projects. The list is rebuilt on
     * every doRun and joined with '|' for the template.
     */
    private List<String> javaProjectDirs;
    /**
     * Created at the start of doRun from projectFile and passed as "extraI18NBundleFile". If
     * creation throws, the field keeps its previous value, which is null on the first run.
     */
    private File tempDefaultExtraI18NBundleFile;

    public GenerateFullWebProjectJob() {
        setShowGenerationTimeMessage(true);
    }

    @Override
    protected void doSetTask(IDeploymentTask task) throws CoreException {
        deplConfId = task.valueOf("@deploymentConfiguration");
    }

    public String getDeploymentConfigurationId() {
        return deplConfId;
    }

    public void setProjectFile(IFile projectFile) {
        this.projectFile = projectFile;
    }

    public void setTempProjectFile(File tempProjectFile) {
        this.tempProjectFile = tempProjectFile;
    }

    public void setReferencedProjects(IProject[] referencedProjects) {
        this.referencedProjects = referencedProjects;
    }

    /**
     * A null list is replaced by a new empty list, so doRun can append output folders to it.
     */
    public void setUnitLibraryFiles(List<File> unitLibFiles) {
        if (unitLibFiles == null) {
            unitLibFiles = new ArrayList<File>();
        }
        this.unitLibFiles = unitLibFiles;
    }

    public void setTempDBConfigFile(File tempDBConfigFile) {
        this.tempDBConfigFile = tempDBConfigFile;
    }


    /**
     * The i18n file creation and the project scan run as best effort: an exception in either is
     * dropped and generation still goes ahead. A CoreException from generation is rethrown. Any
     * other throwable is passed to WRUIStartupPlugin.logException and does not fail the job.
     * Generation errors are shown only when generateWebApp returns normally.
     */
    @Override
    protected void doRun(IProgressMonitor monitor, int port) throws CoreException {
        try {
            tempDefaultExtraI18NBundleFile = GenerateWebAppJob.createTempExtraI18NBundleFile(projectFile);
        } catch (Exception e2) {
        }

        // Get all java project dirs
        try {
            javaProjectDirs = new ArrayList<String>();
            if (referencedProjects != null) {
                for (int i = 0; i < referencedProjects.length; i++) {
                    IProject refProject = referencedProjects[i];
                    // A project qualifies only if it is accessible, has the JDT Java nature and
                    // does not have the units nature named in the second check.
                    if (refProject.isAccessible() && refProject.hasNature("org.eclipse.jdt.core.javanature")
                            && !refProject.hasNature("com.cyderex.ide.units.wrunitsnature")) {
                        javaProjectDirs.add(refProject.getLocation().toFile().getAbsolutePath());
                        IJavaProject javaProject = JavaCore.create(refProject);
                        try {
                            // The output location is workspace-relative, so it is resolved through
                            // the workspace root to get a file-system path. Only an existing
                            // directory is added to unitLibFiles. A failure for one project is
                            // dropped, and the loop goes on to the next one.
                            IPath projectRelPath = javaProject.getOutputLocation();
                            IResource res = ResourcesPlugin.getWorkspace()
                                    .getRoot().findMember(projectRelPath);
                            if (res != null) {
                                File binFolder = new File(res.getLocation().toOSString());
                                if (binFolder.exists() && binFolder.isDirectory()) {
                                    unitLibFiles.add(binFolder);
                                }
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }

        try {
            generateWebApp(monitor, port);
            GenerateWebAppJob.showGenerationErrors(projectFile);
        } catch (CoreException e1) {
            throw e1;
        } catch (Throwable e) {
            WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
        }
    }

    private void generateWebApp(IProgressMonitor monitor, int port) throws CoreException,
            IOException, TransformException {
        File outputDir = getDeploymentFolder();
        // All 200 work units go to the sub-monitor created below, so all progress is reported
        // through it.
        monitor.beginTask(getName(), 200);
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            // In SimpleDateFormat, MM is the month and mm is the minute of the hour, so this
            // ten-digit value ends with the minute.
            String generationTime = new SimpleDateFormat("yyyyMMddmm").format(new Date());

            initMainMonitor(new SubProgressMonitor(monitor, 200));
            Bundle webAppBundle = Platform.getBundle("com.cyderex.generator.webapp");
            // FileLocator.toFileURL gives a file-protocol URL, extracting the entry if needed, so
            // the template can be opened as a plain File.
            URL mainTemplateURL = FileLocator.toFileURL(webAppBundle
                    .getEntry("WebApp/Main.template"));
            File mainTemplateFile = new File(mainTemplateURL.getFile());

            // add preferences options
            params.put("enableURLKeywordsPreference",
                    WRUIPlugin.getDefault().getPreferenceStore().getBoolean(
                            "MODELING_SHOW_URL_KEYWORDS"));
            params.put("phases", "All");
            params.put("eventSocketPort", Integer.toString(port));
            // Bundle root folders are resolved the same way and handed to the template as absolute
            // paths.
            URL webappPluginURL = FileLocator.toFileURL(webAppBundle.getEntry("/"));
            params.put("webappPluginDir", new File(webappPluginURL.getFile()).getAbsolutePath());
            Bundle helpersBundle = Platform.getBundle("com.cyderex.generator.helpers");
            URL helpersURL = FileLocator.toFileURL(helpersBundle.getEntry("/"));
            params.put("helpersPluginDir", new File(helpersURL.getFile()).getAbsolutePath());
            Bundle uiPluginBundle = Platform.getBundle("com.cyderex.ide.ui");
            URL uiPluginURL = FileLocator.toFileURL(uiPluginBundle.getEntry("/"));
            params.put("uiPluginDir", new File(uiPluginURL.getFile()).getAbsolutePath());
            // Multi-valued path lists are joined with '|' into one string.
            params.put("unitPluginDirs", StringUtils.join(UnitsPlugin.getUnitModel()
                    .getAbsolutePaths(referencedProjects), '|'));
            params.put("stylePluginDirs", StringUtils.join(StylesPlugin.getStyleModel()
                    .getNamesAndAbsolutePaths(referencedProjects), '|'));
            params.put("javaProjectDirs", StringUtils.join(javaProjectDirs, '|'));

            // These lines dereference tempProjectFile, tempDBConfigFile and projectFile. If one of
            // them is null, a NullPointerException is thrown here, before evaluation, and the
            // finally block still runs.
            params.put("projectPath", tempProjectFile.getAbsolutePath());
            params.put("dbConfigPath", tempDBConfigFile.getAbsolutePath());
            params.put("projectDir", projectFile.getLocation().toFile().getParentFile().getAbsolutePath());
            params.put("projectName", projectFile.getProject().getName());

            params.put("libDirs", StringUtils.join(CydeRexClassPath.getSharedLibDirsPaths(), "|"));

            params.put("unitLibFiles", unitLibFiles);

            URL rtxURL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.rtx").getEntry(
                    "/"));
            params.put("rtxDir", new File(rtxURL.getFile()).getAbsolutePath());
            URL rtxDebugURL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.debug")
                    .getEntry("/"));
            params.put("rtxDebugDir", new File(rtxDebugURL.getFile()).getAbsolutePath());
            URL struts13URL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.struts13")
                    .getEntry("/"));
            params.put("struts13Dir", new File(struts13URL.getFile()).getAbsolutePath());
            URL libsDir = FileLocator.toFileURL(Platform.getBundle("com.cyderex.commons.libs")
                    .getEntry("/"));
            params.put("libsDir", new File(libsDir.getFile()).getAbsolutePath());
            URL commonsTransformURL = FileLocator.toFileURL(Platform.getBundle(
                    "com.cyderex.commons.transform").getEntry("/"));
            params.put("commonsTransformDir", new File(commonsTransformURL.getFile())
                    .getAbsolutePath());
            params.put("defaultEncoding", getDefaultRuntimeEncoding());
            params.put("fileEncodings", getRuntimeFileEncodings());
            params.put("wrVersion", GenerateWebAppJob.getIDEFeatureVersion());
            params.put("generationTime", generationTime);
            params.put("extraI18NBundleFile", tempDefaultExtraI18NBundleFile);
            params.put("allBundleKeys", I18NExtensionHelper.getAllBundleKeys(projectFile));
            // Uses the same "wrVersion" key as the entry put above, so this value replaces that
            // one.
            params.put("wrVersion", ProductUtils.getVersion());
            params.put("wrBuildId", ProductUtils.getBuildId());
            params.put("wrModelStatistics", computeModelStatistics());

            params.put("wrGenerateOldValidationRules", AddOldValidationRuleAction.enableOldValidationRules(
            		MFPlugin.getDefault().getModel(projectFile), true));

            WebAppGroovyTagProvider tagProvider = new WebAppGroovyTagProvider();
            tagProvider.init(params);
            GroovyTemplate mainTemplate = GroovyHelper.REGISTRY.getGroovyTemplate(
                    mainTemplateFile, tagProvider, GroovyHelper.CLASS_LOADER);

            // do generation: normal
            params.put("ajaxActivated", true);
            // The finally block later reads a "wr" map from params, looking for a File under
            // "temp.webxml".
            mainTemplate.evaluate(params, null);
        } finally {
            // Rewrites a constant in the jar under WEB-INF/lib of the output folder. It passes the
            // configuration's expiration time in milliseconds when isBombRT is true, and -1
            // otherwise. Any throwable here, including a missing jar, is ignored so the cleanup
            // below still runs.
            try {
                if (Engine.getCurrentConfiguration().isBombRT()) {
                    GeneratorFinalizer.replaceConstantValue(new File(outputDir,
                            "WEB-INF/lib/wr-struts.jar").getAbsolutePath(), 281926176L, Engine.getCurrentConfiguration().getExpirationDate().getTime());
                } else {
                    GeneratorFinalizer.replaceConstantValue(new File(outputDir,
                            "WEB-INF/lib/wr-struts.jar").getAbsolutePath(), 281926176L, -1L);
                }
            } catch (Throwable t) {
            }
            // If evaluation left a temporary web.xml, it is copied over WEB-INF/web.xml without
            // keeping the file date, then deleted. This runs even when evaluation threw. An
            // IOException from the copy escapes the finally block, replaces any earlier exception
            // and skips the remaining cleanup.
            Map<?, ?> wrMap = (Map<?, ?>) params.get("wr");
            File tempWebXMLFile = wrMap != null ? (File) wrMap.get("temp.webxml") : null;
            if (tempWebXMLFile != null) {
                File targetFile = new File(outputDir, "WEB-INF/web.xml");
                FileUtils.copyFile(tempWebXMLFile, targetFile, false);
                try {
                    tempWebXMLFile.delete();
                } catch (Throwable th) {
                }
            }
            // The temporary project and database files are deleted after every generation attempt,
            // so new files must be set before the job runs again.
            if (tempProjectFile != null) {
                tempProjectFile.delete();
            }
            if (tempDBConfigFile != null) {
                tempDBConfigFile.delete();
            }
            params.clear();
            params = null;
            monitor.done();
        }
    }

    /**
     * Builds the "wrModelStatistics" map. "units" is the total number of child elements under all
     * ContentUnits and OperationUnits elements. "pages" is the query's count of Page elements
     * whose parent is a SiteView, Area or HybridModule. Example: two ContentUnits with 3 and 2
     * children plus one OperationUnits with 4 give units "9". When the model is not an
     * IWebProject, the map is empty.
     */
    private Map<String, String> computeModelStatistics() {
        Map<String, String> statistics = new HashMap<String, String>();
        IMFRootElement rootElement = MFPlugin.getDefault().getModel(projectFile);
        if (rootElement instanceof IWebProject) {
            IWebProject model = (IWebProject) rootElement;
            int units = 0;
            Iterator<IContentUnits> contentUnitsIter = model.<IContentUnits>selectElements("get-by-qname('ContentUnits')").iterator();
            while (contentUnitsIter.hasNext()) {
                units += contentUnitsIter.next().selectElements("*").size();
            }
            Iterator<IOperationUnits> operationUnitsIter = model.<IOperationUnits>selectElements("get-by-qname('OperationUnits')").iterator();
            while (operationUnitsIter.hasNext()) {
                units += operationUnitsIter.next().selectElements("*").size();
            }
            String pages = model.valueOf("count(get-by-qname('Page')[parent::SiteView or parent::Area or parent::HybridModule])");
            statistics.put("units", Integer.toString(units));
            statistics.put("pages", pages);
        }
        return statistics;
    }

    private String getDefaultRuntimeEncoding() {
        return ResourceHelper.getContextualDefaultCharset(projectFile.getProject().getFolder(
                "WebContent"), null);
    }

    /**
     * Maps each file under WebContent to its charset, keyed by its path relative to WebContent.
     * Files with no charset are left out. If traversal throws a CoreException, the stack trace is
     * printed and the map built so far is returned.
     */
    private Map<String, String> getRuntimeFileEncodings() {
        final Map<String, String> result = new HashMap<String, String>();
        final IFolder webContent = projectFile.getProject().getFolder("WebContent");
        if (webContent != null && webContent.exists()) {
            // WebContent's project-relative path has one segment, so a project-relative path
            // WebContent/pages/a.jsp becomes the key "pages/a.jsp".
            final int segments = webContent.getProjectRelativePath().segmentCount();
            try {
                webContent.accept(new IResourceVisitor() {
                    public boolean visit(IResource resource) throws CoreException {
                        if (resource != null && resource instanceof IFile) {
                            IFile file = (IFile) resource;
                            String charset = ResourceHelper.getContextualDefaultCharset(file,
                                    webContent);
                            if (charset != null) {
                                result.put(file.getProjectRelativePath().removeFirstSegments(
                                        segments).toString(), charset);
                            }
                            // Files end the visit, while containers return true below so the
                            // visitor descends into them.
                            return false;
                        }
                        return true;
                    }
                });
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
