/*
 * Builds the one import page shared by the BPM import wizards. It has a file chooser for the
 * source diagram and a table of workspace projects that carry the business modeling nature. Both
 * widgets' listeners run the same two validators, which set the page's error message and its
 * completeness. They also write the chosen path and project into the wizard context map under
 * "location" and "project". When the control is built, the last path is restored from dialog
 * settings. createControl must run before any validator, since the validators use the editor and
 * viewer it creates.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Import File {@link WizardPage}.
 * 
 */
public class BPMImportWizardPage extends WizardPage {

    private IStructuredSelection initialSelection;
    private FileFieldEditor fileEditor;
    private TableViewer projectsViewer;
    /**
     * Map shared with the owning wizard. This page writes "location" (the typed path, valid or
     * not) and "project" (the selected project, or null when the selection is cleared).
     */
    private Map<String, Object> wizardContext;
    /**
     * Extension without dot or star; the file dialog filter becomes "*." plus this value, e.g.
     * "bpmn_diagram" gives "*.bpmn_diagram".
     */
    private final String fileEditorExt;
    private final String fileEditorTitle;
    private final AbstractBPMImportWizard wizard;

    /**
     * Constructor.
     */
    public BPMImportWizardPage(IStructuredSelection selection,
            Map<String, Object> wizardContext, AbstractBPMImportWizard wizard,
            String description, String fileEditorExt, String fileEditorTitle) {
        // The page name comes from the wizard class, e.g. EclipseBPMImportWizard yields
        // "EclipseBPMImportWizardWizardPage".
        super(wizard.getClass().getSimpleName() + "WizardPage");
        this.wizard = wizard;
        this.initialSelection = selection;
        this.wizardContext = wizardContext;
        this.fileEditorExt = fileEditorExt;
        this.fileEditorTitle = fileEditorTitle;
        this.setTitle(wizard.getWindowTitle());
        this.setDescription(description);
        // Starts incomplete; only the listeners and the settings restore in createControl can mark
        // it complete.
        this.setPageComplete(false);
        this.setErrorMessage(null);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControl(Composite parent) {
        this.initializeDialogUnits(parent);

        Composite topLevel = new Composite(parent, SWT.NONE);
        topLevel.setLayout(new GridLayout());
        topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
                | GridData.HORIZONTAL_ALIGN_FILL));
        topLevel.setFont(parent.getFont());

        Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
        GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
        dirSelectionArea.setLayoutData(dirSelectionData);
        GridLayout dirSelectionLayout = new GridLayout();
        dirSelectionLayout.numColumns = 3;
        dirSelectionLayout.makeColumnsEqualWidth = false;
        dirSelectionLayout.marginWidth = 0;
        dirSelectionLayout.marginHeight = 0;
        dirSelectionArea.setLayout(dirSelectionLayout);

        fileEditor = new FileFieldEditor("FileFieldEditor", this.fileEditorTitle,
                dirSelectionArea);
        fileEditor.setFileExtensions(new String[] { "*." + this.fileEditorExt});
        Text text = fileEditor.getTextControl(dirSelectionArea);
        GridData textGridData = (GridData) text.getLayoutData();
        // Sizes the path field to about 35 average characters instead of letting it shrink to its
        // content.
        textGridData.widthHint = DialogUtils.convertWidthInCharsToPixels(text, 35);

        // Checks the file first and the project only if the file passes, so only the first
        // failure's message is shown. When both pass, the stale message is cleared.
        text.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                BPMImportWizardPage.this.setPageComplete(validateDiagramFile());

                if (BPMImportWizardPage.this.isPageComplete())
                    BPMImportWizardPage.this.setPageComplete(validateTargetProject());

                if (BPMImportWizardPage.this.isPageComplete())
                    BPMImportWizardPage.this.setErrorMessage(null);
            };
        });

        Label projectLabel = new Label(topLevel, SWT.LEFT);
        projectLabel.setFont(topLevel.getFont());
        projectLabel.setText("Target Project:");

        Table table = new Table(topLevel, SWT.SINGLE | SWT.H_SCROLL
                | SWT.V_SCROLL | SWT.BORDER);
        projectsViewer = new TableViewer(table);

        GridData data = new GridData(GridData.GRAB_HORIZONTAL
                | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
        data.heightHint = 300;
        table.setLayoutData(data);

        projectsViewer.setLabelProvider(new WorkbenchLabelProvider());

        // Only business modeling projects are offered as targets.
        List<IProject> projects = new ArrayList<>();
        for (IProject prj : ResourcesPlugin.getWorkspace().getRoot()
                .getProjects()) {
            if (BusinessModelingNature.isBusinessModelingProject(prj))
                projects.add(prj);
        }

        // Sorts by name ignoring case, so "alpha", "Beta", "gamma" list in that order rather than
        // uppercase names first.
        Collections.sort(projects, new Comparator<IProject>() {

            @Override
            public int compare(IProject o1, IProject o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
            
        });

        projectsViewer.setContentProvider(new ArrayContentProvider());
        projectsViewer.setInput(projects);

        // When exactly one resource is selected as the wizard opens, its project is preselected.
        // The selection listener is not attached yet, so the context entry is stored by hand here.
        if (initialSelection.size() == 1
                && initialSelection.getFirstElement() instanceof IResource) {
            IResource resource = (IResource) initialSelection.getFirstElement();
            IProject project = resource.getProject();
			if (project != null) {
                projectsViewer.setSelection(new StructuredSelection(project),
                        true);
                wizardContext.put("project", project);
            }
        }

        // Mirrors the text listener but checks the project first. Every selection change also
        // refreshes the "project" entry in the context.
        projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                BPMImportWizardPage.this.setPageComplete(validateTargetProject());

                if (BPMImportWizardPage.this.isPageComplete())
                    BPMImportWizardPage.this.setPageComplete(validateDiagramFile());

                if (BPMImportWizardPage.this.isPageComplete())
                    BPMImportWizardPage.this.setErrorMessage(null);

                wizardContext.put("project", getTargetProject());
            };
        });

        // Restores the last path saved under "<wizard simple name>_location" and rechecks both
        // inputs, so a remembered path plus a preselected project opens complete.
        IDialogSettings settings = this.getDialogSettings();
        if (settings != null) {
            fileEditor.setStringValue(settings
                    .get(this.wizard.getClass().getSimpleName() + "_location"));
            this.setPageComplete(validateDiagramFile() && validateTargetProject());
        }

        // Clears any message the restore-time validation set, so the page does not open showing an
        // error.
        this.setErrorMessage(null);
        this.setMessage(null);
        this.setControl(topLevel);

        // The help context id is built from this page's runtime class name.
        PlatformUI.getWorkbench().getHelpSystem()
                .setHelp(topLevel, "com.cyderex.bpm.ui." + this.getClass().getSimpleName());
    }

    /**
     * Records the path in the context before checking it. Fails with a message on an empty or null
     * path, or when the path names nothing or a directory.
     */
    private boolean validateDiagramFile() {
        String fileName = fileEditor.getStringValue();
        this.wizardContext.put("location", fileName);
        if (StringUtils.isEmpty(fileName)) {
            this.setErrorMessage("The source file is not specified");
            return false;
        } else {
            File diagramFile = new File(fileName);
            if (!(diagramFile.exists() && diagramFile.isFile())) {
                this.setErrorMessage("The source file does not exist");
                return false;
            }
        }

        return true;
    }

    /**
     * Fails when the table has no selection.
     */
    private boolean validateTargetProject() {
        if (this.getTargetProject() == null) {
            this.setErrorMessage("The target project is not selected");
            return false;
        }

        return true;
    }

    private IProject getTargetProject() {
        // The table is single-select, so the first element is the only one, or null when nothing
        // is selected.
        return (IProject) ((IStructuredSelection) this.projectsViewer.getSelection()).getFirstElement();
    }

}
