/*
 * A dialog for creating or editing one name/value variable pair. Typing in the name field re-runs
 * validate, which sets the dialog status to an error or to OK. The value can be typed or picked
 * through a directory chooser. On OK, computeResult stores the pair as the dialog's selection
 * result. The add flag sets the title and which field takes focus first. When the name is reported
 * as predefined, the name field is read-only.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WRVariablesUtils;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class EditVariableDialog extends SelectionStatusDialog {

	private boolean add;
	private Text nameText;
	private Text valueText;
	private String startName;
	private String startValue;
	private Set<String> existingVarNames;

	/**
	 * The add flag gives the title "New Variable" or "Edit Variable". startName is kept so that
	 * validate can let an edited variable keep its own name.
	 */
	public EditVariableDialog(Shell parent, boolean add, String startName, String startValue, Set<String> existingVarNames) {
		super(parent);
		setTitle((add ? "New" : "Edit") + " Variable");

		this.add = add;
		this.startName = startName;
		this.startValue = startValue;
		this.existingVarNames = existingVarNames;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		// setLayoutData keeps a reference to this GridData object, so setting minimumWidth after
		// attaching it still applies when the layout runs.
		gd.minimumWidth = 450;
		
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 7;
		layout.marginWidth = 7;
		composite.setLayout(layout);

		// The two-column grid places each field's label and text box side by side.
		nameText = DialogUtils.createStringField(composite, "Name:");
		nameText.setText(startName);
		// A name that WRVariablesUtils reports as predefined stays visible but cannot be typed
		// over, so validate is never triggered for it.
		if (WRVariablesUtils.isPredefinedVariable(startName)) {
			nameText.setEditable(false);
		}
		valueText = DialogUtils.createStringField(composite, "Value:");
		valueText.setText(startValue);
		// Validation runs only on key release in the name field. The value field is never checked,
		// and a name set from startName is not checked until a key is pressed.
		nameText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				validate();
			}
		});

		Button browseButton = DialogUtils.createButton(composite, "Browse File System...");
		GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		gd.horizontalSpan = 2;
		browseButton.setLayoutData(gd);
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
				dialog.setMessage("Select the path");
				// The chooser opens at whatever the value field holds now. Cancelling returns null
				// and leaves the value unchanged.
				dialog.setFilterPath(valueText.getText());
				String dir = dialog.open();
				if (dir != null) {
					valueText.setText(dir);
				}
				// Selection and focus return to the value field whether or not a directory was
				// chosen.
				valueText.selectAll();
				valueText.setFocus();
			}
		});

		// An empty starting name records an error status with an empty message, so the dialog
		// starts in error without showing any text.
		if (StringUtils.isEmpty(nameText.getText())) {
			updateStatus(new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "", null));
		}
		
		if (add) {
			nameText.setFocus();
		} else {
			valueText.selectAll();
			valueText.setFocus();
		}
		
		// The help context id is the plug-in prefix plus the simple class name, e.g.
		// "com.cyderex.ide.ui.EditVariableDialog".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui."+getClass().getSimpleName());
		return composite;
	}

	/**
	 * The checks run in a fixed order and only the first failure is reported. For example, "a,$"
	 * gives "Invalid character: ,". The duplicate check is skipped when the name still equals
	 * startName, so editing an existing variable without renaming it is not rejected.
	 */
	protected void validate() {
		String name = nameText.getText();
		if (StringUtils.isEmpty(name)) {
			updateStatus(new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Name not specified", null));
		} else if (name.indexOf(",") != -1) {
			updateStatus(new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Invalid character: ,", null));
		} else if (name.indexOf("$") != -1) {
			updateStatus(new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Invalid character: $", null));
		} else if (name.indexOf("{") != -1) {
			updateStatus(new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Invalid character: {", null));
		} else if (name.indexOf("}") != -1) {
			updateStatus(new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Invalid character: }", null));
		} else if (name.indexOf("|") != -1) {
			updateStatus(new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Invalid character: |", null));
		} else if (!(name).equals(startName) && existingVarNames.contains(name)) {
			updateStatus(new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Name already exists", null));
		} else {
			updateStatus(new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null));
		}
	}

	protected void computeResult() {
		// The result is a two-element array with the name at index 0 and the value at index 1.
		setSelectionResult(new Object[] {nameText.getText(), valueText.getText()});
	}
}
