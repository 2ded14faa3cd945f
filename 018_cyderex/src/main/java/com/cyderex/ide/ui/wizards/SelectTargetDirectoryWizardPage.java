/*
 * Provides a wizard page with a single directory field for the destination of a target project.
 * Each edit revalidates the path and sets page completion. The last value is restored from the
 * dialog settings when the page is built, and saveSettings stores it back for the next run.
 * Callers read the choice through getDirectory once the page is complete.
 */
package com.cyderex.ide.ui.wizards;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.ui.wizards.NewElementWizardPage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard page that lets the user specify a target directory.
 */
public class SelectTargetDirectoryWizardPage extends NewElementWizardPage {

	/**
	 * Created in createControl, so getDirectory and saveSettings need the page control to exist
	 * first.
	 */
	private DirectoryFieldEditor dirEditor;

	/**
	 * Creates a new instance of this class.
	 */
	public SelectTargetDirectoryWizardPage(String pageName) {
		super(pageName);

		setDescription("Please enter a destination directory.");
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		// destination specification group
		Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
		GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
		dirSelectionArea.setLayoutData(dirSelectionData);

		GridLayout dirSelectionLayout = new GridLayout();
		dirSelectionLayout.numColumns = 2;
		dirSelectionLayout.makeColumnsEqualWidth = false;
		dirSelectionLayout.marginWidth = 0;
		dirSelectionLayout.marginHeight = 0;
		dirSelectionArea.setLayout(dirSelectionLayout);

		dirEditor = new DirectoryFieldEditor("directorySelect", "Target Project Directory: ", dirSelectionArea);
		dirEditor.getTextControl(dirSelectionArea).addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// validateTargetDirectory sets the error text itself when it fails, so the
				// listener only has to clear it on success.
				setPageComplete(validateTargetDirectory());
				if (isPageComplete()) {
					setErrorMessage(null);
				}
			}
		});

		// Set the initial contents
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			dirEditor.setStringValue(settings.get(SOURCE_DIR_ID));
			setPageComplete(validateTargetDirectory());
		}

		// Clears any error raised while validating the restored value, so the page opens without
		// an error message even when it is not complete.
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);

		Dialog.applyDialogFont(topLevel);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,
				"com.cyderex.ide.ui." + getClass().getSimpleName());
	}

	/**
	 * A path that does not exist yet passes, so a new directory can be named. Only blank text, or
	 * an existing path that is not a directory, fails.
	 */
	private boolean validateTargetDirectory() {
		String dirName = dirEditor.getStringValue();
		if (StringUtils.isBlank(dirName)) {
			setErrorMessage("The target directory is not specified");
			return false;
		}
		File dir = new File(dirName);
		if (dir.exists() && !dir.isDirectory()) {
			setErrorMessage("The target path does not point to a directory");
			return false;
		}
		return true;
	}

	public void saveSettings() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			settings.put(SOURCE_DIR_ID, dirEditor.getStringValue());
		}
	}

	/**
	 * Returns the path as typed, without validating it again.
	 */
	public File getDirectory() {
		return new File(dirEditor.getStringValue());
	}

	private static final String SOURCE_DIR_ID = "SOURCE_DIR";
}
