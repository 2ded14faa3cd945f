package com.cyderex.commons.mf.ui.dialogs;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * A simple input dialog for soliciting an input string from the user.
 * <p>
 * This concrete dialog class can be instantiated as is, or further subclassed
 * as required.
 * </p>
 */
public class MultiLineInputDialog extends TrayDialog {
	/**
	 * The title of the dialog.
	 */
	private String title;

	/**
	 * The message to display, or <code>null</code> if none.
	 */
	private String message;

	/**
	 * The input value; the empty string by default.
	 */
	private String value = ""; //$NON-NLS-1$

	/**
	 * Ok button widget.
	 */
	private Button okButton;

	/**
	 * Input text widget.
	 */
	private Text text;

	/**
	 * Help context id of the dialog shell.
	 */
	private String helpContextId;

	/**
	 * Creates an input dialog with OK and Cancel buttons. Note that the dialog
	 * will have no visual representation (no widgets) until it is told to open.
	 * <p>
	 * Note that the <code>open</code> method blocks for input dialogs.
	 * 
	 * @param parentShell the parent shell, or <code>null</code> to create a top-level
	 *            shell
	 * @param dialogTitle the dialog title, or <code>null</code> if none
	 * @param dialogMessage the dialog message, or <code>null</code> if none
	 * @param initialValue the initial input value, or <code>null</code> if none (equivalent
	 *            to the empty string)
	 */
	public MultiLineInputDialog(Shell parentShell, String dialogTitle,
			String dialogMessage, String initialValue) {
		super(parentShell);
		// RESIZE lets the user enlarge the multi-line text, which fills the dialog area.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		title = dialogTitle;
		message = dialogMessage;
		// A null initial value becomes the empty string.
		this.value = StringUtils.defaultString(initialValue);
	}

	/**
	 * Creates an input dialog with OK and Cancel buttons. Note that the dialog
	 * will have no visual representation (no widgets) until it is told to open.
	 * <p>
	 * Note that the <code>open</code> method blocks for input dialogs.
	 * 
	 * @param parentShell the parent shell, or <code>null</code> to create a top level
	 *            shell
	 * @param dialogTitle the dialog title, or <code>null</code> if none
	 * @param dialogMessage the dialog message, or <code>null</code> if none
	 */
	public MultiLineInputDialog(Shell parentShell, String dialogTitle,
			String dialogMessage) {
		this(parentShell, dialogTitle, dialogMessage, null);
	}

	/**
	 * Returns the ok button.
	 * 
	 * @return the ok button
	 */
	protected Button getOkButton() {
		return okButton;
	}

	/**
	 * Returns the text area.
	 * 
	 * @return the text area
	 */
	protected Text getText() {
		return text;
	}

	/**
	 * Returns the string typed into this input dialog.
	 * 
	 * @return the input string
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Replaces any value given at construction, with null becoming empty. The value appears in the
	 * text field because createButtonsForButtonBar copies it there.
	 */
	public int open(String initialValue) {
		this.value = StringUtils.defaultString(initialValue);
		return super.open();
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The text is read here while the widget still exists. Any other button sets value to
			// null, so getValue separates a cancel (null) from an empty entry ("").
			value = text.getText();
		} else {
			value = null;
		}
		super.buttonPressed(buttonId);
	}

	/*
	 * (non-Javadoc) Method declared in Window.
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// setHelpContextId only takes effect if called before the shell is configured on open.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);

		if (title != null) {
			shell.setText(title);
		}
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		// The field is filled here, after the dialog area has created the Text. Value can be null
		// on a reopen via open() after a cancel, hence the check.
		text.setFocus();
		if (value != null) {
			text.setText(value);
		}
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected Control createDialogArea(Composite parent) {
		// create composite
		Composite composite = (Composite) super.createDialogArea(parent);
		// create GridLayout
		GridLayout layout = new GridLayout(2, false /* is not equalWidth */);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);

		Composite centerComposite = new Composite(composite, SWT.NONE);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		centerComposite.setLayout(layout);
		centerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		if (message != null) {
			Label label = new Label(centerComposite, SWT.WRAP);
			label.setText(message);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
			label.setLayoutData(data);
			label.setFont(parent.getFont());
		}
		text = new Text(centerComposite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// A non-positive size gives no hint and leaves sizing to the layout. By default the width
		// has no hint and the height is 20 lines.
		int w = getPreferredWidthInChars();
		if (w > 0) {
			gd.widthHint = convertWidthInCharsToPixels(w);
		}
		int h = getPreferredHeightInChars();
		if (h > 0) {
			gd.heightHint = convertHeightInCharsToPixels(h);
		}
		text.setLayoutData(gd);
		// Ctrl+Enter (Cmd+Enter on Mac) confirms the dialog
		text.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// A plain Return inserts a newline. Only with MOD1 held does it confirm, and it
				// goes through buttonPressed so the text is captured.
				if (e.detail == SWT.TRAVERSE_RETURN
						&& (e.stateMask & SWT.MOD1) != 0) {
					buttonPressed(IDialogConstants.OK_ID);
				}
			}
		});
		// When this returns null, the right column stays empty.
		Composite rightComposite = createRightComposite(composite);
		if (rightComposite != null) {
			rightComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		applyDialogFont(composite);
		return composite;
	}

	/**
	 * Return a positive character count to fix the text width.
	 */
	protected int getPreferredWidthInChars() {
		return -1;
	}

	protected int getPreferredHeightInChars() {
		return 20;
	}

	/**
	 * The parent is the two-column composite, and the returned composite fills the second column.
	 */
	protected Composite createRightComposite(Composite parent) {
		return null;
	}

	public void setHelpContextId(String helpContextId) {
		this.helpContextId = helpContextId;
	}
}
