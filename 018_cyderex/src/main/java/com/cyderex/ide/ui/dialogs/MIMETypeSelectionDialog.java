/*
 * Shows a dialog with one text field for entering a new MIME type, or editing an existing one,
 * when add is false. The add flag chooses the title and field label. On OK, the field's text
 * becomes the one-element selection result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class MIMETypeSelectionDialog extends SelectionStatusDialog {
	/**
	 * Put into the field as is. SWT Text.setText rejects null, so this must not be null.
	 */
	private String dialogInput;
	private boolean add;
	private Text mimeText;
	
	public MIMETypeSelectionDialog(Shell parent, String dialogInput, boolean add) {
		super(parent);
		setTitle(add ? "New MIME Type" : "Edit MIME Type");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.dialogInput = dialogInput;
		this.add = add;
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		mimeText = DialogUtils.createStringField(composite, add?"New MIME Type: ":"MIME Type: ");
		mimeText.setText(dialogInput);
		PlatformUI
		.getWorkbench()
		.getHelpSystem()
		.setHelp(
				composite,
				new StringBuilder("com.cyderex.ide.ui.")
						.append(this.getClass().getSimpleName()).toString());

		return composite;
	}
	
	/**
	 * The result is always one element, even when the field is empty, which gives [""].
	 */
	protected void computeResult() {
		List<String> newList = new ArrayList<String>();
		newList.add(mimeText.getText());
		setSelectionResult(newList.toArray());
	}
	
	/**
	 * Reads the field while the widget still exists, before the dialog closes and disposes it.
	 */
	protected void okPressed() {
		computeResult();
		super.okPressed();
	}
}
