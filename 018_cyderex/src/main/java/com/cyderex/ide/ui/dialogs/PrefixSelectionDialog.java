/*
 * Edits the value of one PrefixInfo and checks on every keystroke that the value is non-empty,
 * made only of letters or digits, and not already used by another entry in the list it came from.
 * The constructor collects the other entries' values once. The modify listener runs valueChanged,
 * which posts an OK or error status. When the result is computed, the typed text is written back
 * into the given PrefixInfo, which is returned as the single result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.preferences.PrefixInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class PrefixSelectionDialog extends SelectionStatusDialog {
	/**
	 * Shared status with an empty message, posted first on every check to clear any earlier error.
	 */
	private static final Status OK_STATUS = new Status(IStatus.OK, "com.cyderex.ide.ui", IStatus.OK, "", null);
	
	private PrefixInfo dialogInput;
	private Text prefixText;
	private Set<String> alreadyUsedValues;

	public PrefixSelectionDialog(Shell parent, PrefixInfo dialogInput, List tableInput) {
		super(parent);
		setTitle("Edit Prefix");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		
		this.dialogInput = dialogInput;
		Set<String> alreadyUsedNamesTemp = new HashSet<String>();
		if (tableInput != null) {
			for (Object obj : tableInput) {
				// The entry being edited is skipped by equals, so keeping its own value is not
				// reported as a duplicate; entries that are not PrefixInfo are ignored, and a null
				// list gives an empty set.
				if (obj instanceof PrefixInfo && !((PrefixInfo) obj).equals(dialogInput)) {
					alreadyUsedNamesTemp.add(((PrefixInfo) obj).getValue());
				}
			}
		}
		alreadyUsedValues = Collections.unmodifiableSet(alreadyUsedNamesTemp);
		// Places the status line, where validation errors appear, above the OK and Cancel buttons.
		setStatusLineAboveButtons(true);
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd= new GridData(SWT.FILL, SWT.FILL, true, true);
		selComponent.setLayoutData(gd);
		return area;
	}
	
	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;

		Label label = DialogUtils.createLabel(composite, "", SWT.NONE);
		label.setImage(dialogInput.getImage());

		prefixText = DialogUtils.createStringField(composite, dialogInput.getLabel());
		prefixText.setText(dialogInput.getValue());
		prefixText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				valueChanged();
			}
		});

		// Called once directly so the status matches the initial text before any edit.
		valueChanged();

		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + getClass().getSimpleName());

		return composite;
	}

	private void valueChanged() {
		updateStatus(OK_STATUS);

		// Guards calls made before the field exists or after it has been disposed.
		if ( prefixText == null || prefixText.isDisposed())
			return;

		String newName = prefixText.getText();
		
		// A value equal to the original after trimming skips all checks, so an unchanged prefix is
		// always accepted.
		if (dialogInput.getValue().equals(newName.trim()) ) {
			return;
		}

		String errMsg = isValidValue(newName);
		if (errMsg != null) {
			updateStatus(new Status(IStatus.ERROR, "com.cyderex.ide.ui", IStatus.ERROR, errMsg, null));
		}
	}
	
	private String isValidValue(String name) {
		// The empty and duplicate checks use the trimmed text, but the character check scans the
		// text as typed. For example, " ab1" is neither empty nor used, then fails on the leading
		// space with the invalid-characters message. Character.isLetterOrDigit accepts any Unicode
		// letter or digit, not only ASCII.
		if ( name == null || name.trim().equals("") ) {
			return "Prefix cannot be empty";
		} else if ( alreadyUsedValues.contains(name.trim()) ) {
			return "Prefix already used";
		}
		for (char ch : name.toCharArray()) {
			if ( !Character.isLetterOrDigit( ch ) ) {
				return "Prefix contains invalid characters";
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected void computeResult() {
		List newList = new ArrayList();
		// Writes the untrimmed text straight into the caller's PrefixInfo, so the caller sees the
		// change even apart from the one-element result array.
		dialogInput.setValue(prefixText.getText());
		newList.add(dialogInput);
		setSelectionResult(newList.toArray());
	}

	@Override
	protected void okPressed() {
		computeResult();
		super.okPressed();
	}
}
