/*
 * A wizard page lists every diagram from SearchPage.getWorkspaceScope, sorted by workspace path,
 * above a target folder field. Every selection change and folder edit calls validatePage. It
 * writes "files", "file" and "location" into the context map shared with the wizard, then sets the
 * error message and whether the page is complete. In single-file mode both the table and the
 * preselection allow at most one diagram.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.ui.search.SearchPage;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Export {@link WizardPage}: the process diagrams (.bpm files of the workspace) to export and the
 * target folder. The wizard context gets "location" (the folder), "file" (the diagram, when one is
 * chosen) and "files" (the chosen diagrams).
 */
public class BPMExportWizardPage extends WizardPage {

	/**
	 * The selection the page was opened with; only its IFile entries that are among the listed
	 * diagrams are preselected.
	 */
	private final IStructuredSelection initialSelection;
	/**
	 * Passed in by the caller; this page rewrites its three keys on every validation.
	 */
	private final Map<String, Object> wizardContext;
	private final AbstractBPMExportWizard wizard;
	private final String folderEditorTitle;
	private final boolean multipleFiles;
	/**
	 * Null until createControl runs, which validatePage checks for.
	 */
	private DirectoryFieldEditor folderEditor;
	/**
	 * Created in createControl; validatePage reads its selection without a null check, so
	 * validation must come after createControl.
	 */
	private TableViewer filesViewer;

	/**
	 * @param multipleFiles whether several diagrams can be exported at once
	 */
	public BPMExportWizardPage(IStructuredSelection selection, Map<String, Object> wizardContext,
			AbstractBPMExportWizard wizard, String description, String folderEditorTitle, boolean multipleFiles) {
		// The page name comes from the wizard's class, e.g. a class MyExportWizard gives
		// "MyExportWizardWizardPage".
		super(wizard.getClass().getSimpleName() + "WizardPage");
		this.wizard = wizard;
		this.initialSelection = selection;
		this.wizardContext = wizardContext;
		this.folderEditorTitle = folderEditorTitle;
		this.multipleFiles = multipleFiles;
		this.setTitle(wizard.getWindowTitle());
		this.setDescription(description);
		// The page starts incomplete; the validation at the end of createControl decides
		// completeness.
		this.setPageComplete(false);
		this.setErrorMessage(null);
	}

	@Override
	public void createControl(Composite parent) {
		this.initializeDialogUnits(parent);

		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		Label filesLabel = new Label(topLevel, SWT.LEFT);
		filesLabel.setFont(topLevel.getFont());
		filesLabel.setText(multipleFiles ? "Processes:" : "Process:");

		// SWT.SINGLE keeps the user to one diagram in single-file mode.
		Table table = new Table(topLevel, (multipleFiles ? SWT.MULTI : SWT.SINGLE) | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER);
		filesViewer = new TableViewer(table);
		GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
		// A starting height of 300 pixels; the grid data still lets the table grow.
		data.heightHint = 300;
		table.setLayoutData(data);

		// Supplies only the icons; its dispose is chained into the table label provider's dispose,
		// so it is released with the viewer.
		final WorkbenchLabelProvider workbenchLabelProvider = new WorkbenchLabelProvider();
		filesViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Shows the full workspace path, e.g. /proj/process.bpm, so same-named diagrams in
				// different projects stay distinct.
				return ((IFile) element).getFullPath().toString();
			}

			@Override
			public Image getImage(Object element) {
				return workbenchLabelProvider.getImage(element);
			}

			@Override
			public void dispose() {
				workbenchLabelProvider.dispose();
				super.dispose();
			}
		});
		IFile[] diagrams = SearchPage.getWorkspaceScope();
		// Paths are compared ignoring case, so /a/y.bpm comes before /B/x.bpm.
		Arrays.sort(diagrams, new Comparator<IFile>() {
			@Override
			public int compare(IFile o1, IFile o2) {
				return o1.getFullPath().toString().compareToIgnoreCase(o2.getFullPath().toString());
			}
		});
		filesViewer.setContentProvider(new ArrayContentProvider());
		filesViewer.setInput(diagrams);

		// The selected diagrams (or the only one, for a single-file export) are preselected.
		List<IFile> selected = new ArrayList<IFile>();
		for (Object obj : initialSelection.toList()) {
			// Selected items that are not listed diagrams, such as folders, projects or other
			// files, are dropped.
			if (obj instanceof IFile && Arrays.asList(diagrams).contains(obj)) {
				selected.add((IFile) obj);
			}
		}
		if (!multipleFiles && selected.size() > 1) {
			// Only the first selected diagram is kept, as a view of the list.
			selected = selected.subList(0, 1);
		}
		// The true argument scrolls the table to the selection. The listener is added afterwards,
		// so this initial selection triggers no validation; the explicit call further down does.
		filesViewer.setSelection(new StructuredSelection(selected), true);
		filesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				validatePage();
			}
		});

		Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
		dirSelectionArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout dirSelectionLayout = new GridLayout();
		// Three columns hold the field editor's label, text and browse button.
		dirSelectionLayout.numColumns = 3;
		dirSelectionLayout.makeColumnsEqualWidth = false;
		dirSelectionLayout.marginWidth = 0;
		dirSelectionLayout.marginHeight = 0;
		dirSelectionArea.setLayout(dirSelectionLayout);

		folderEditor = new DirectoryFieldEditor("DirectoryFieldEditor", this.folderEditorTitle, dirSelectionArea);
		Text text = folderEditor.getTextControl(dirSelectionArea);
		GridData textGridData = (GridData) text.getLayoutData();
		// 35 characters wide, converted to pixels from the text's font.
		textGridData.widthHint = DialogUtils.convertWidthInCharsToPixels(text, 35);
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});

		IDialogSettings settings = this.getDialogSettings();
		if (settings != null) {
			// The folder of the last export, stored by the wizard under "<wizard simple name>_location".
			folderEditor.setStringValue(settings.get(this.wizard.getClass().getSimpleName() + "_location"));
		}
		// Runs once now, so the context map and completeness reflect the preselection and stored
		// folder before the user acts.
		validatePage();
		// The page opens without an error message; completeness still reflects the validation.
		this.setErrorMessage(null);
		this.setMessage(null);
		this.setControl(topLevel);

		// The help context id is the plug-in prefix plus this class's simple name, e.g.
		// "com.cyderex.bpm.ui.BPMExportWizardPage".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, "com.cyderex.bpm.ui." + this.getClass().getSimpleName());
	}

	/**
	 * Stores the chosen diagrams and the folder in the wizard context, then checks them: at least
	 * one diagram and an existing folder.
	 */
	private void validatePage() {
		List<IFile> files = new ArrayList<IFile>();
		// The table's input holds only IFile objects, so every selected item casts.
		for (Object obj : ((IStructuredSelection) filesViewer.getSelection()).toList()) {
			files.add((IFile) obj);
		}
		wizardContext.put("files", files);
		// "file" is null unless exactly one diagram is chosen; e.g. two selected give a "files"
		// list of size 2 and "file" null.
		wizardContext.put("file", files.size() == 1 ? files.get(0) : null);
		String folderName = folderEditor != null ? folderEditor.getStringValue() : null;
		// Stored even when invalid; page completeness tells whether the values passed the checks.
		wizardContext.put("location", folderName);

		String error = null;
		// The checks run in order and only the first failure is shown: no diagram, then an empty
		// folder, then a path that is not an existing directory (a path to a regular file also
		// fails).
		if (files.isEmpty()) {
			error = "No process is selected";
		} else if (StringUtils.isEmpty(folderName)) {
			error = "The target folder is not specified";
		} else if (!new File(folderName).isDirectory()) {
			error = "The target folder does not exist";
		}
		setErrorMessage(error);
		// A null error clears the message and marks the page complete.
		setPageComplete(error == null);
	}
}
