/*
 * Creates a CydeRex web project and writes its Model.wr from a Groovy template. addPages adds an
 * optional project type page, the name and location page and two database pages. performFinish
 * checks the name; createNewProject then gathers the database and locale values and runs
 * createProject in a forked workspace operation. createProject creates and opens the project,
 * picks the template through getTemplateFile, evaluates it, post-processes the XML and stores the
 * result with its filter markers. getEmptyModelAsString follows the same template path but only
 * returns the text.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterMarkerManager;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyClassLoader2;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.core.resources.WRCoreBuilder;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebViewAlphaFigureManager;
import com.cyderex.ide.ui.i18n.model.PatternConfigurationInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.osgi.framework.Bundle;

public class WebProjectWizard extends Wizard implements INewWizard {

    /**
     * Null when a type id was given or no types are contributed; getTemplateFile then skips it.
     */
    private WebProjectTypePage typePage;
    private WizardNewProjectCreationPage mainPage;
    private NewDatabaseWizardPage dbPage;
    private NewDatabaseWizardPage rtDBPage;
    /**
     * Set only after a successful creation, so a later call to createNewProject returns it instead
     * of creating the project again.
     */
    private IProject newProject;
    /**
     * When non-null, the type page is not shown and the template is looked up by this id.
     */
    private String projectTypeId;
    private boolean openEditor = true;

    /**
     * A contributed project type built from its typeId, typeName and projectTemplateFile
     * attributes, with the template path resolved inside the contributing bundle.
     */
    public static class WebProjectType {
        public final String id;
        public final String typeName;
        public final File projectTemplateFile;

        public WebProjectType(IConfigurationElement type) throws CoreException {
            this.id = type.getAttribute("typeId");
            this.typeName = type.getAttribute("typeName");

            String templateFilePath = null;
            try {
                // The parent of an extension's configuration element is its IExtension, whose
                // namespace identifier names the contributing bundle.
                String pluginId = ((IExtension) type.getParent())
                        .getNamespaceIdentifier();
                templateFilePath = type
                        .getAttribute("projectTemplateFile");

                Bundle bundle = Platform.getBundle(pluginId);
                this.projectTemplateFile = new File(FileLocator.toFileURL(
                        bundle.getEntry(templateFilePath)).getFile());
            } catch (Throwable e) {
                throw new CoreException(new Status(Status.ERROR,
                    "com.cyderex.ide.ui", 0, "Could not read "
                            + templateFilePath, e));
            }
        }
    }

    public WebProjectWizard() throws CoreException {
        super();
    }

    public WebProjectWizard(String projectTypeId, boolean openEditor) throws CoreException {
        super();
        this.projectTypeId = projectTypeId;
        this.openEditor = openEditor;
    }

    @Override
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
        // Creation runs through getContainer().run, which reports to the dialog's progress
        // monitor.
        setNeedsProgressMonitor(true);
        setWindowTitle("New Web Project");
        setDefaultPageImageDescriptor(WebMLImages
                .getDescriptor(WebMLImages.Key.ADD_WEB_PROJECT_WIZBAN));
    }

    @Override
	public void addPages() {
        if( projectTypeId == null ){
	        // ArrayUtils.isEmpty is also true for a null array, so the type page appears only when
	        // at least one type is contributed.
	        if (ArrayUtils.isEmpty(WebProjectTypePage
	                        .getWebProjectTypeExtensionPoints()) == false) {
	            typePage = new WebProjectTypePage("ProjectTypePage");
	            typePage.setTitle("Web Project Type");
	            typePage.setDescription("Select one of the available Web Project types.");
	            addPage(typePage);
	        }
        }
        mainPage = new WizardNewProjectCreationPage("NewProjectPage");
        mainPage.setTitle("Web Project");
        mainPage.setDescription("Create a Web Project in the workspace.");
        addPage(mainPage);

        // The two database pages differ only by the flag. Their values reach the template as "db"
        // and "rtDB".
        dbPage = new NewDatabaseWizardPage("NewDatabasePage",false);
        addPage(dbPage);

        rtDBPage = new NewDatabaseWizardPage("NewDatabasePage2",true);
        addPage(rtDBPage);
    }

    @Override
	public boolean performFinish() {
        // The name check runs before anything is created; if it fails, the wizard stays open.
        if (AbstractNewProjectWizard.checkInsensitiveCaseProjectName(mainPage.getProjectName()) == false) {
            return false;
        }

        createNewProject();
        // Null means the creation was cancelled or failed, and any error has already been shown.
        if (newProject == null) {
            return false;
        }

        if( openEditor ){
	        // Opens the Model.wr written by createProject, using the display of the page shown at
	        // finish time.
	        MFUIPlugin.openFile(newProject.getFile("Model.wr"), true,
                getContainer().getCurrentPage().getControl().getDisplay());
        }

        return true;
    }

    private IProject createNewProject() {
        if (this.newProject != null) {
            return this.newProject;
        }

        final IProject newProjectHandle = this.mainPage.getProjectHandle();

        // Stays null when the page uses the default location.
        URI location = null;
        if (this.mainPage.useDefaults() == false) {
            location = this.mainPage.getLocationURI();
        }

        final IProjectDescription description = createProjectDescription(newProjectHandle.getName(), location);

        // Page and preference values are gathered here, before the operation is forked, so the
        // operation itself only reads this map.
        final Map<String,Object> params = new HashMap<>();
        params.put("db", dbPage.getValues());
        params.put("rtDB", rtDBPage.getValues());
        params.put("locale", getLocaleValues());
        WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
            protected void execute(IProgressMonitor monitor) throws CoreException {
                createProject(description, newProjectHandle, params, monitor);
            }
        };

        try {
            // Forked and cancellable. A cancel arrives as InterruptedException, and any failure
            // inside execute arrives wrapped in InvocationTargetException.
            getContainer().run(true, true, op);
        } catch (InterruptedException e1) {
            return null;
        } catch (InvocationTargetException e1) {
            Throwable t = e1.getTargetException();
            if (t instanceof CoreException) {
                // A name that differs only by case from an existing project on a case-insensitive
                // file system gets its own message. The doubled apostrophes print as single quotes
                // around the name.
                if (((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
                    MessageDialog.openError(this.getShell(), "Creation Problems", NLS.bind("The underlying file system is case insensitive. There is an " +
                            "existing project which conflicts with ''{0}''.", newProjectHandle.getName()));
                } else {
                    ExceptionDialog.openException(Workbenches
                            .getActiveShell(),
                        "Creation Problems", "Unable to create a new web project", t);
                }
            } else {
                // Anything other than a CoreException is logged to the plug-in log before it is
                // shown.
                WRUIPlugin.getDefault().getLog().log(
                        new Status(Status.ERROR, "com.cyderex.ide.ui", 0, t
                                .toString(), t));
                MessageDialog.openError(this.getShell(), "Creation Problems", NLS.bind("Internal error: {0}", t.getMessage()));
            }
            return null;
        }
        // Reached only when the operation finished, so newProject never holds a half-made project.
        this.newProject = newProjectHandle;
        return this.newProject;
    }

    /**
     * Splits the MODELING_LOCALE preference on underscores. "it_IT" gives language "it" and
     * country "IT", while "fr" gives language "fr" and an empty country. The map also holds one
     * PatternConfigurationInfo per value kind for that locale.
     */
    private Map<String,Object> getLocaleValues() {
		Map<String,Object> values = new HashMap<String,Object>();
		String storedValue = WRUIPlugin.getDefault().getPreferenceStore().getString("MODELING_LOCALE");
		String[] valuesArray = StringUtils.split(storedValue, "_");
		Locale locale = new Locale("");
		if (valuesArray.length == 2) {
			locale = new Locale(valuesArray[0], valuesArray[1]);
		} else {
			locale = new Locale(valuesArray[0]);
		}
		values.put("language", locale.getLanguage());
		values.put("country", locale.getCountry());
		values.put("decimal", new PatternConfigurationInfo("decimal", locale));
		values.put("date", new PatternConfigurationInfo("date", locale));
		values.put("float", new PatternConfigurationInfo("float", locale));
		values.put("integer", new PatternConfigurationInfo("integer", locale));
		values.put("time", new PatternConfigurationInfo("time", locale));
		values.put("timestamp", new PatternConfigurationInfo("timestamp", locale));
		values.put("boolean", new PatternConfigurationInfo("boolean", locale));
		return values;
    }

    /**
     * The description of a new web project: the web project nature and the core builder. A null
     * location is the default one.
     */
    public static IProjectDescription createProjectDescription(String name, URI location) {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProjectDescription description = workspace.newProjectDescription(name);
        description.setLocationURI(location);
        description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
        WRCoreBuilder.addBuilder(description);
        return description;
    }

    /**
     * Creates and opens the project and writes its Model.wr from the project type's template,
     * evaluated with params (db, rtDB, locale).
     */
    public void createProject(IProjectDescription description, IProject projectHandle,
            Map<String,Object> params, IProgressMonitor monitor) throws CoreException,
            OperationCanceledException {
        InputStream inStream = null;
        File templateFile = null;
        try {

            // Three steps of 1000 units each: creating the project, opening it and creating
            // Model.wr.
            monitor.beginTask("", 3000);
            projectHandle.create(description, new SubProgressMonitor(monitor,
                1000));
            // Cancellation is checked once, after the project has been created.
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            projectHandle.open(IResource.BACKGROUND_REFRESH,
                new SubProgressMonitor(monitor, 1000));

            // Chosen after the project is open: from the type page, from the preset id or the
            // default template.
            templateFile = this.getTemplateFile();

            GroovyRegistry registry = new GroovyRegistry();
            ClassLoader threadClassLoader = Thread.currentThread()
                    .getContextClassLoader();
            GroovyClassLoader2 groovyClassLoader = new GroovyClassLoader2(
                    threadClassLoader);
            GroovyTemplate template = registry.getGroovyTemplate(templateFile,
                null, groovyClassLoader);
            StringWriter writer = new StringWriter();
            template.evaluate(params, writer);
            // The output is post-processed before it is written. Output that is not parseable XML
            // is written unchanged.
            String templateResult = updateControlCodeAndSampleFlag(writer.toString());

            inStream = IOUtils.toInputStream(templateResult);
            IFile file = projectHandle.getFile("Model.wr");
            // With force set, the file is created even if the workspace is out of sync with the
            // file system.
            file.create(inStream, true, new SubProgressMonitor(monitor, 1000));
            // Two marker entries are saved on Model.wr: DATAMODEL set to 0 and WEBVIEW set to the
            // web view's default filter value.
            List<String> messages = new ArrayList<>();
            messages.add("DATAMODEL=0");
            messages.add("WEBVIEW=" + WebViewAlphaFigureManager.DEFAULT_FILTER_VALUE);
            AlphaConnectionFilterMarkerManager.saveMarker(file, messages);

        } catch (TransformException e) {
            throw new CoreException(new Status(Status.ERROR,
                "com.cyderex.ide.ui", 0, "Could not execute " + templateFile, e));
        } finally {
            // Runs on success and failure alike, so the monitor is marked done either way.
            IOUtils.closeQuietly(inStream);
            monitor.done();
        }
    }

    /**
     * Produces the same Model.wr text as createProject without creating a project or file. It adds
     * the locale entry to the caller's params map, changing that map.
     */
    public String getEmptyModelAsString(Map<String,Object> params, IProgressMonitor monitor) throws CoreException, MFException {
        InputStream inStream = null;
        File templateFile = null;
        try {
			params.put("locale", getLocaleValues());
            monitor.beginTask("", 3000);
            templateFile = this.getTemplateFile();

            GroovyRegistry registry = new GroovyRegistry();
            ClassLoader threadClassLoader = Thread.currentThread()
                    .getContextClassLoader();
            GroovyClassLoader2 groovyClassLoader = new GroovyClassLoader2(
                    threadClassLoader);
            GroovyTemplate template = registry.getGroovyTemplate(templateFile,
                null, groovyClassLoader);
            StringWriter writer = new StringWriter();
            template.evaluate(params, writer);
            return updateControlCodeAndSampleFlag(writer.toString());
        } catch (TransformException e) {
            throw new CoreException(new Status(Status.ERROR,
                "com.cyderex.ide.ui", 0, "Could not execute " + templateFile, e));
        } finally {
            IOUtils.closeQuietly(inStream);
            monitor.done();
        }
    }

    /**
     * Precedence with no preset id: the type page's template if one was chosen, otherwise the
     * default. With a preset id: the matching type's template, or the default when no type has
     * that id.
     */
    private File getTemplateFile() throws CoreException {
		if( projectTypeId == null ){
	        if(typePage != null) {
	        	if( typePage.getProjectTemplateFile() != null ){
	        		return typePage.getProjectTemplateFile();
	        	}
	        }

			// execute default template
			return WebProjectTypePage.getDefaultTemplateFile();
		} else {
			WebProjectType webProjectType = WebProjectTypePage.getWebProjectType(projectTypeId);
			if (webProjectType != null) {
				return webProjectType.projectTemplateFile;
			}
			return WebProjectTypePage.getDefaultTemplateFile();
		}
    }

    /**
     * Parses the model, updates its control codes, sets sample2="true" on the root element and
     * serializes it again. Any failure returns the model unchanged.
     */
    private String updateControlCodeAndSampleFlag(String model) {
        try {
            Document doc = new SAXReader().read(IOUtils
                    .toInputStream(model));
            WebMLModelConverter.updateControlCode(doc);
            doc.getRootElement().addAttribute("sample2", "true");
            return serializeXML(doc);
        } catch (Throwable e) {
            return model;
        }
    }

    /**
     * Writes indented output with a newline after the XML declaration and with text left
     * untrimmed.
     */
    private static String serializeXML(Node node)
            throws IOException, DocumentException {
        StringWriter stringWriter = new StringWriter();
        OutputFormat outFormat = new OutputFormat();
        outFormat.setIndent(true);
        outFormat.setNewlines(true);
        outFormat.setTrimText(false);
        outFormat.setEncoding("UTF-8");
        outFormat.setNewLineAfterDeclaration(true);
        XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
        // Characters above 127 are written as character references rather than as raw characters.
        xmlWriter.setMaximumAllowedCharacter(127);
        xmlWriter.write(node);
        xmlWriter.flush();
        xmlWriter.close();
        return stringWriter.toString();
    }

    /**
     * Null until createNewProject has succeeded.
     */
    public IProject getNewProject() {
        return this.newProject;
    }

}
