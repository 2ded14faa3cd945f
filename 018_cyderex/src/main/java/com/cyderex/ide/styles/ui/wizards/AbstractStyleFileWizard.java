/*
 * Wizard base that creates an empty file in a workspace style and opens it in an editor.
 * Subclasses give the file kind, suffix, folder and editor id. Its single page validates the
 * chosen style and name on every change against the workspace file the page would create.
 * performFinish creates any missing folders, then the file, records it under "file" in the wizard
 * context, and opens it.
 */
package com.cyderex.ide.styles.ui.wizards;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ide.IDE;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;

/**
 * Creates an empty file of a workspace style (a layout template or a special page) and opens it.
 * The created file is in the wizard context under "file".
 */
abstract class AbstractStyleFileWizard extends Wizard {

	/**
	 * Holds the created file under "file" once creation succeeds, for whoever runs the wizard.
	 */
	private final Map<String, Object> wizardContext = new HashMap<String, Object>();
	private Page page;

	/** The page asking for the style and the name of the file. */
	private final class Page extends WizardPage {

		private Combo styleCombo;
		private Text nameText;

		Page() {
			super("NewStyleFilePage"); //$NON-NLS-1$
			// Calls the subclass's getFileKind while the page is being constructed, which is
			// during addPages.
			setTitle(getFileKind());
			setDescription("Create a " + getFileKind().toLowerCase() + " in a style project."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			new Label(composite, SWT.NONE).setText("Style:"); //$NON-NLS-1$
			styleCombo = new Combo(composite, SWT.READ_ONLY | SWT.BORDER);
			styleCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Only workspace styles are offered, since the file is created as a workspace
			// resource.
			for (IStyleProject styleProject : StylesPlugin.getAllStyleProjects()) {
				if (styleProject.isWorkspaceProject()) {
					styleCombo.add(styleProject.getName());
				}
			}
			if (styleCombo.getItemCount() > 0) {
				styleCombo.select(0);
			}
			new Label(composite, SWT.NONE).setText("Name:"); //$NON-NLS-1$
			nameText = new Text(composite, SWT.BORDER);
			nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			nameText.addListener(SWT.Modify, e -> validate());
			styleCombo.addListener(SWT.Selection, e -> validate());
			setControl(composite);
			// Validates once at creation, so the page starts incomplete, with a message, until a
			// valid name is entered.
			validate();
		}

		private void validate() {
			String error = null;
			if (styleCombo.getItemCount() == 0) {
				error = "The workspace has no style project."; //$NON-NLS-1$
			} else if (StringUtils.isBlank(nameText.getText())) {
				error = "Name must be specified"; //$NON-NLS-1$
			} else {
				// Checks the full file name, including the suffix, as a workspace file name.
				IStatus status = ResourcesPlugin.getWorkspace().validateName(getFileName(), IResource.FILE);
				if (!status.isOK()) {
					error = status.getMessage();
				} else if (getFile().exists()) {
					error = "A file with that name already exists in the style."; //$NON-NLS-1$
				}
			}
			setErrorMessage(error);
			setPageComplete(error == null);
		}

		String getFileName() {
			// Trims surrounding spaces and appends the subclass suffix. For example, "Main " with
			// ".field.template" gives Main.field.template.
			return nameText.getText().trim() + getFileSuffix();
		}

		IFile getFile() {
			// Resolves the project by the name selected in the combo, which lists only workspace
			// style projects.
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(styleCombo.getText());
			String folder = getFolderPath();
			// A null folder path puts the file at the project root.
			IContainer container = folder == null ? project : project.getFolder(folder);
			return container.getFile(new org.eclipse.core.runtime.Path(getFileName()));
		}
	}

	AbstractStyleFileWizard() {
		setNeedsProgressMonitor(false);
	}

	/** "Layout Template" or "Style Page". */
	abstract String getFileKind();

	/** The end of the file name, e.g. ".field.template". */
	abstract String getFileSuffix();

	/** The folder of the file in the style (null: the style's root). */
	abstract String getFolderPath();

	/** The id of the editor the created file opens in. */
	abstract String getEditorId();

	public Map<String, Object> getWizardContext() {
		return wizardContext;
	}

	@Override
	public void addPages() {
		page = new Page();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		IFile file = page.getFile();
		try {
			// Parents are created first, because creating a file in a missing folder fails.
			createFolders(file.getParent());
			// Creates the file with empty contents. The true flag is force.
			file.create(new ByteArrayInputStream(new byte[0]), true, null);
			// Recorded before opening the editor, so a failure while opening still shows that the
			// file was made.
			wizardContext.put("file", file); //$NON-NLS-1$
			IDE.openEditor(Workbenches.getActivePage(), file, getEditorId());
		} catch (CoreException e) {
			ExceptionDialog.openException(getShell(), "Creation Problems", "Unable to create " + file.getName(), e); //$NON-NLS-1$ //$NON-NLS-2$
			// If the file was created and only opening failed, the wizard still finishes. If
			// creation itself failed, it stays open.
			return wizardContext.containsKey("file"); //$NON-NLS-1$
		}
		return true;
	}

	/**
	 * Recurses to the outermost missing folder and creates folders from there downward. Projects
	 * and existing folders stop the recursion.
	 */
	private static void createFolders(IContainer container) throws CoreException {
		if (container instanceof IFolder && !container.exists()) {
			createFolders(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

}
