/*
 * Gives generation actions their preconditions and input files. The check methods show dialogs
 * through Display.syncExec, so the caller blocks until the user answers, and they return true to
 * go on. createTempProjectFile writes the project DOM to a temporary .wr file. For that write it
 * applies an optional deployment configuration and a concrete output path, restores both
 * afterwards, and marks the selected subtrees with a transient _sel attribute through
 * GenerationXMLWriter. createTempDBConfigFile and getUnitLibraryFiles gather the database and
 * classpath inputs. Every method finds the project through the workbench part's root edit part.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFWriterFilter;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.commands.LoadDeploymentConfigurationCommand;
import com.cyderex.ide.ui.dialogs.OutputPathDialog;
import com.cyderex.ide.ui.editors.WebProjectEditorPartListener;
import com.cyderex.ide.ui.editors.WebProjectEditorWriterFilter;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Base class for actions that generates applications.
 */
public abstract class AbstractGenerateAction extends MFWorkbenchPartAction {

    /**
     * ALL seeds the root. CURRENT seeds each selected element. PAGE seeds each selected element's
     * top-level page, or the element itself when it has none.
     */
    public static enum SelectionType {
        ALL, CURRENT, PAGE
    };

    /**
     * Captures the name inside ${...}, e.g. "${WS}/out" yields group 1 "WS".
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");

    public AbstractGenerateAction(IWorkbenchPart part) {
        super(part);
    }

    protected boolean checkGenerationPermission() {
        IWebProject webProject = getWebProject();
        // Blocks only in the BPM_Pro edition, and only when the root has no attribute with local
        // name bpmBased, under any prefix, equal to "true". A null project passes.
        if (webProject != null && WRUIStartupPlugin.EDITION_ID == WRUIStartupPlugin.EditionId.BPM_Pro
                && !"true".equals(webProject.getRootElement().valueOf("@*[local-name() = 'bpmBased']"))) {
            Display display = PlatformUI.getWorkbench().getDisplay();
            // syncExec runs the warning on the UI thread and blocks the caller until it is
            // dismissed.
            display.syncExec(new Runnable() {
                public void run() {
                    MessageDialog.openWarning(Workbenches.getActiveShell(), "Invalid Web project",
                            "Only BPM-enabled Web projects can be generated");
                }
            });
            return false;
        }
        return true;
    }

    protected boolean checkOutputPath() {
        final IWebProject webProject = getWebProject();
        // Unlike checkGenerationPermission, this assumes getWebProject is non-null.
        String outputPath = webProject.valueOf("@outputPath");

        if (!outputPath.equals("")) {
            return true;
        } else {
            // A one-element array lets the anonymous Runnable hand its answer back. It is read
            // after syncExec returns.
            final Boolean[] res = new Boolean[] { Boolean.FALSE };
            Display display = PlatformUI.getWorkbench().getDisplay();
            display.syncExec(new Runnable() {
                public void run() {
                    res[0] = MessageDialog.openQuestion(Workbenches.getActiveShell(), "Output Path",
                            "The output path is not defined. Would you like to define it ?");
                    if (res[0]) {
                        OutputPathDialog dialog = new OutputPathDialog(Workbenches.getActiveShell(), "");
                        if (dialog.open() == Window.OK) {
                            SetAttributeCommand cmd = new SetAttributeCommand(webProject, "outputPath",
                                    (String) dialog.getFirstResult(), "webml", null);
                            cmd.setLabel("Change Output Path");
                            // Going through the part's command stack makes the new output path an
                            // undoable edit.
                            getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
                            res[0] = true;
                        } else {
                            res[0] = false;
                        }
                    }
                }
            });
            // True only if the user agreed and then confirmed the path dialog.
            return res[0];
        }
    }

    protected boolean checkOutputPathVariables() {
        IWebProject webProject = getWebProject();
        String outputPath = webProject.valueOf("@outputPath");
        Map<String, String> vars = WRVariablesUtils.getVariables();
        boolean varsOk = true;
        Matcher matcher = VAR_PATTERN.matcher(outputPath);
        // Stops at the first variable with a missing or empty value. For example, "${A}/${B}" with
        // A set and B unset fails. A path with no ${...} passes.
        while (matcher.find()) {
            String varName = matcher.group(1);
            if (StringUtils.isEmpty(vars.get(varName))) {
                varsOk = false;
                break;
            }
        }
        if (varsOk) {
            return true;
        } else {
            final Boolean[] res = new Boolean[] { Boolean.FALSE };
            Display display = PlatformUI.getWorkbench().getDisplay();
            display.syncExec(new Runnable() {
                public void run() {
                    res[0] = MessageDialog.openQuestion(Workbenches.getActiveShell(), "Variables",
                            "One or more variables are not resolved. Would you like to define them ?");
                    if (res[0]) {
                        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                                Workbenches.getActiveShell(),
                                "com.cyderex.ide.ui.preferences.VariablesPreferencePage", null, null);
                        // Pressing OK counts as success. The variables are not checked again
                        // afterwards.
                        res[0] = dialog.open() == Window.OK;
                    }
                }
            });
            return res[0];
        }
    }

    protected File createTempProjectFile(SelectionType selectionType, boolean saveTempNodes) throws IOException {
        return createTempProjectFile(selectionType, saveTempNodes, null, null);
    }

    protected File createTempProjectFile(SelectionType selectionType, boolean saveTempNodes, String outputPath,
            String deploymentConfId) throws IOException {
        IWebProject webProject = getWebProject();
        Document doc = ((MFElement) webProject).getDOMDocument();

        Set<Element> elems = null;
        if (selectionType != SelectionType.ALL) {
            IStructuredSelection selection = getCurrentSelection();
            // A non-structured selection comes back as null and is treated as empty, so no element
            // is marked.
            if (selection == null) {
                selection = StructuredSelection.EMPTY;
            }
            elems = new HashSet<Element>(selection.size());
            for (Iterator i = selection.iterator(); i.hasNext();) {
                Object obj = i.next();
                MFElement element = null;
                // Accepts edit parts whose model is an MFElement, and MFElements themselves. Any
                // other selected object is ignored.
                if (obj instanceof EditPart) {
                    Object model = ((EditPart) obj).getModel();
                    if (model instanceof MFElement) {
                        element = (MFElement) model;
                    }
                } else if (obj instanceof MFElement) {
                    element = (MFElement) obj;
                }
                if (element != null) {
                    if (selectionType == SelectionType.CURRENT) {
                        elems.add(element.getDOMElement());
                    } else {
                        IPage page = getTopLevelAncestorPageOrSelf(element);
                        if (page != null) {
                            elems.add(((MFElement) page).getDOMElement());
                        } else {
                            elems.add(element.getDOMElement());
                        }
                    }
                }
            }
        } else {
            // Only the root is seeded for ALL. GenerationXMLWriter marks the descendants as it
            // writes them.
            elems = new HashSet<Element>(1);
            elems.add(doc.getRootElement());
        }

        // Saved so the finally block can put the stored path back whether or not the write
        // succeeds.
        String oldOutputPath = doc.getRootElement().attributeValue("outputPath", "");

        LoadDeploymentConfigurationCommand deplConfCmd = null;
        Writer writer = null;
        try {
            // Applied only when the id is non-blank and resolves to an IDeploymentConfiguration.
            // Any other id is ignored without notice.
            if (!StringUtils.isBlank(deploymentConfId)
                    && webProject.getElementById(deploymentConfId) instanceof IDeploymentConfiguration) {
                IDeploymentConfiguration deplConf = (IDeploymentConfiguration) webProject
                        .getElementById(deploymentConfId);
                deplConfCmd = new LoadDeploymentConfigurationCommand(deplConf);
                // Run on the command stack so the finally block can revert it with a single undo.
                getWorkbenchPart().getAdapter(CommandStack.class).execute(deplConfCmd);
            }
            // An explicit outputPath wins. Otherwise the stored path is written with its variables
            // resolved, so the file carries a concrete path.
            if (outputPath != null) {
                doc.getRootElement().addAttribute("outputPath", outputPath);
            } else {
                doc.getRootElement().addAttribute("outputPath",
                        WRVariablesUtils.resolveVariables(oldOutputPath, webProject));
            }

            // The webml save processor, when one is registered, runs on the live model before it
            // is serialized.
            IMFSaveProcessor processor = MFRegistry.getSaveProcessor("webml");
            if (processor != null) {
                processor.process(webProject);
            }
            // The file outlives this call so callers can read it. It is removed only when the JVM
            // exits.
            File tempFile = File.createTempFile("Project", ".wr");
            tempFile.deleteOnExit();
            writer = new FileWriter(tempFile);
            OutputFormat outFormat = OutputFormat.createPrettyPrint();
            outFormat.setEncoding("UTF-8");
            outFormat.setNewlines(false);
            outFormat.setIndent(false);
            // saveTempNodes true passes a null filter, which the writer replaces with accept-all.
            // False applies WebProjectEditorWriterFilter.
            GenerationXMLWriter xmlWriter = new GenerationXMLWriter(elems, writer, outFormat,
                    saveTempNodes ? null : WebProjectEditorWriterFilter.INSTANCE);
            // Characters above 127 are written as character references, so the output is plain
            // ASCII whatever default encoding FileWriter uses.
            xmlWriter.setMaximumAllowedCharacter(127);
            xmlWriter.write(doc);
            xmlWriter.flush();
            xmlWriter.close();
            return tempFile;
        } finally {
            if (deplConfCmd != null) {
                // Reverts the deployment configuration command executed above.
                getWorkbenchPart().getAdapter(CommandStack.class).undo();
            }
            // The live root gets its original outputPath back on both success and failure.
            doc.getRootElement().addAttribute("outputPath", oldOutputPath);
            // Closes the writer if an exception skipped xmlWriter.close().
            IOUtils.closeQuietly(writer);
        }
    }

    protected IStructuredSelection getCurrentSelection() {
        ISelection selection = null;
        try {
            // Any failure reaching the selection service is ignored, and the selection falls back
            // to the part's graphical viewer.
            IWorkbenchWindow window = getWorkbenchPart().getSite().getWorkbenchWindow();
            selection = window.getSelectionService().getSelection();
        } catch (Throwable e) {
            /* No-op */
        }
        if (selection == null) {
            GraphicalViewer viewer = getWorkbenchPart().getAdapter(GraphicalViewer.class);
            selection = viewer.getSelection();
        }
        // Returns null for any non-structured selection.
        if (selection instanceof IStructuredSelection) {
            return (IStructuredSelection) selection;
        }
        return null;
    }

    /**
     * Checks the element itself first, then walks up the parents. Returns the first top-level page
     * it finds, or null when there is none.
     */
    private IPage getTopLevelAncestorPageOrSelf(IMFElement element) {
        if (element instanceof IPage) {
            IPage page = (IPage) element;
            if (page.isTopLevelPage()) {
                return page;
            }
        }
        IMFElement parent = element.getParentElement();
        while (parent != null) {
            if (parent instanceof IPage) {
                IPage page = (IPage) parent;
                if (page.isTopLevelPage()) {
                    return page;
                }
            }
            parent = parent.getParentElement();
        }
        return null;
    }

    protected File createTempDBConfigFile() throws IOException {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("DBConfig");
        // One DBType element per configured type. Each takes its values from that type, plus the
        // driver directory path shared by all types.
        for (Iterator i = DBPlugin.getDefault().getDBConfig().getDBTypes().iterator(); i.hasNext();) {
            IDBType dbType = (IDBType) i.next();
            Element elem = root.addElement("DBType");
            elem.addAttribute("name", dbType.getName());
            elem.addAttribute("driverDirectoryPath", DBPlugin.getDefault().getDriverLocationPath());
            elem.addAttribute("driverFileNames", dbType.getDriverFileNames());
            elem.addAttribute("sqlDialectClass", dbType.getSQLDialectClass());
            elem.addAttribute("formatNumberFunction", dbType.getFormatNumberFunction());
            elem.addAttribute("formatDateFunction", dbType.getFormatDateFunction());
            elem.addAttribute("formatTimeFunction", dbType.getFormatTimeFunction());
            elem.addAttribute("formatTimestampFunction", dbType.getFormatTimestampFunction());
            elem.addAttribute("intervalToSecondsFunction", dbType.getIntervalToSecondsFunction());
            elem.addAttribute("extractTimeFunction", dbType.getExtractTimeFunction());
            elem.addAttribute("driverClass", dbType.getDriverClass());
            elem.addAttribute("blobPersisterClass", dbType.getBlobPersisterClass());
            elem.addAttribute("clobPersisterClass", dbType.getClobPersisterClass());
            // The int is written as a decimal string, because attribute values are text.
            elem.addAttribute("inClauseMaxCardinality", Integer.toString(dbType.getInClauseMaxCardinality()));
            elem.addAttribute("quartzDelegateClass", dbType.getQuartzDelegateClass());
        }

        Writer writer = null;
        try {
            File tempFile = File.createTempFile("WRDBConfig", ".xml");
            tempFile.deleteOnExit();
            writer = new FileWriter(tempFile);
            OutputFormat outFormat = OutputFormat.createPrettyPrint();
            outFormat.setEncoding("UTF-8");
            outFormat.setNewlines(false);
            outFormat.setIndent(false);
            XMLWriter xmlWriter = new XMLWriter(writer, outFormat);
            // Same ASCII-only output as the project file.
            xmlWriter.setMaximumAllowedCharacter(127);
            xmlWriter.write(doc);
            xmlWriter.flush();
            xmlWriter.close();
            return tempFile;
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    protected List<File> getUnitLibraryFiles() {
        List<File> files = new ArrayList<File>();
        // Order: unit projects referenced by the model, then projects of referenced validation
        // rules, then workspace unit projects among the referenced Eclipse projects.
        for (IUnitProject unitProject : UnitHelper.getReferencedUnitProjects(getWebProject())) {
            files.addAll(UnitHelper.getClassPathFiles(unitProject));
        }
        for (IValidationRule validationRule : VRuleHelper.getReferencedValidationRules(getWebProject())) {
            files.addAll(ComponentsCore.getClassPathFiles(validationRule.getProject()));
        }
        IProject[] referencedProjects = getReferencedProjects();
        if (referencedProjects != null) {
            for (IProject project : referencedProjects) {
                try {
                    // Projects without the units nature, or whose nature check throws
                    // CoreException, are skipped.
                    if (project.hasNature("com.cyderex.ide.units.wrunitsnature")) {
                        IUnitProject unitProject = (IUnitProject) UnitsPlugin.getUnitModel().getElementByResource(
                                project);
                        // Only workspace unit projects add files here, and only files not already
                        // in the list.
                        if (unitProject != null && unitProject.isWorkspaceProject()) {
                            List<File> classPathFiles = UnitHelper.getClassPathFiles(unitProject);
                            for (File classPathFile : classPathFiles) {
                                if (!files.contains(classPathFile)) {
                                    files.add(classPathFile);
                                }
                            }
                        }
                    }
                } catch (CoreException e) {
                    /* No-op */
                }
            }
        }
        return files;
    }

    protected IProject[] getReferencedProjects() {
        return MFPlugin.getDefault().getReferencedProjects(getWebProject());
    }

    protected IWebProject getWebProject() {
        if (getWorkbenchPart() == null) {
            return null;
        }
        // Assumes the part adapts EditPart to a RootEditPart whose contents model is an
        // IWebMLElement. Null is returned only when there is no workbench part.
        RootEditPart rootEditPart = (RootEditPart) getWorkbenchPart().getAdapter(EditPart.class);
        return ((IWebMLElement) rootEditPart.getContents().getModel()).getWebProject();
    }

    protected File getOutputDirectory() {
        String outputPath = getWebProject().valueOf("@outputPath");
        // Resolves the variables in the stored output path.
        return new File(WRVariablesUtils.resolveVariables(outputPath, getWebProject()));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.gef.ui.actions.WorkbenchPartAction#calculateEnabled
     */
    protected boolean calculateEnabled() {
        // Disabled whenever MFMultiEditor reports the project as not editable.
        if (!MFMultiEditor.isEditableProject(getWebProject())) {
            return false;
        }
        return true;
    }

    /**
     * XMLWriter that skips elements rejected by the filter and adds _sel="t" to every element in
     * the seeded set, and to its descendants, only while it is written.
     */
    public static final class GenerationXMLWriter extends XMLWriter {
        private static final IMFWriterFilter ACCEPT_ALL_FILTER = new IMFWriterFilter() {
            public boolean accept(Element elem) {
                return true;
            }
        };

        private IMFWriterFilter filter;

        private Set<Element> elems;

        public GenerationXMLWriter(Set<Element> elems, Writer writer, OutputFormat format, IMFWriterFilter filter) {
            super(writer, format);
            this.elems = elems;
            // A null filter becomes accept-all, so every element is written.
            this.filter = (IMFWriterFilter) ObjectUtils.defaultIfNull(filter, ACCEPT_ALL_FILTER);
        }

        protected void writeElement(Element element) throws IOException {
            // A rejected element is dropped together with its whole subtree, because
            // super.writeElement is what writes the children.
            if (this.filter.accept(element)) {
                // The parent is checked before the element is written, so marks spread downward. A
                // seeded page adds each child as the child is written, and then each grandchild in
                // turn. This grows the caller's set.
                if (this.elems.contains(element.getParent())) {
                    this.elems.add(element);
                }
                super.writeElement(element);
            }
        }

        protected void writeAttributes(Element element) throws IOException {
            if (this.elems.contains(element)) {
                try {
                    // The marker is put on the live DOM element only for this write. The finally
                    // block removes it again by passing a null value.
                    element.addAttribute("_sel", "t");
                    super.writeAttributes(element);
                } finally {
                    element.addAttribute("_sel", null);
                }
            } else {
                super.writeAttributes(element);
            }
        }

    }

    protected boolean saveDirtyEditors() {
        try {
            // Any exception is swallowed and counted as success, so generation goes on. Otherwise
            // the helper's own result is returned.
            return WebProjectEditorPartListener.saveDirtyEditors(getWebProject(), true);
        } catch (Throwable e) {
            // No-op
        }
        return true;
    }
}
