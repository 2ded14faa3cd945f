package com.cyderex.commons.startup.commons.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A message dialog with a HTML link message label, without any toggle
 * button.
 */
public class MessageDialogWithLink extends MessageDialog {

	/**
	 * Receives SWT.Selection events from the message Link; null means none. It is read only when
	 * the message area is built, so it must be set before open.
	 */
	private Listener fSelectionListener;

	/**
	 * Create a simple dialog based on a MessageDialog
	 * @param parentShell
	 * @param dialogTitle
	 * @param dialogMessage
	 * @param kind One of:
	 * <ul>
	 * 		<li><code>INFORMATION</code></li>
	 * 		<li><code>QUESTION</code></li>
	 * 		<li><code>WARNING</code></li>
	 * 		<li><code>ERROR</code></li>
	 * 		<li><code>CONFIRM</code></li>
	 * 		<li><code>QUESTION_WITH_CANCEL</code></li>
	 * </ul>
	 */
	public MessageDialogWithLink(final Shell parentShell,
			final String dialogTitle, final String dialogMessage,
			final int kind) {
		// The buttons follow kind, and index 0 makes the first button (OK or Yes) the default. No
		// title image is passed.
		super(parentShell, dialogTitle, null, dialogMessage, kind, 
				getButtonLabels(kind), 0);
	}

	/**
	 * Create a simple dialog based on a MessageDialog
	 * @param parentShell
	 * @param dialogTitle
	 * @param dialogMessage
	 * @param kind One of:
	 * <ul>
	 * 		<li><code>INFORMATION</code></li>
	 * 		<li><code>QUESTION</code></li>
	 * 		<li><code>WARNING</code></li>
	 * 		<li><code>ERROR</code></li>
	 * 		<li><code>CONFIRM</code></li>
	 * 		<li><code>QUESTION_WITH_CANCEL</code></li>
	 * </ul>
	 * @param dialogButtonLabels
	 * @param defaultIndex
	 */
	public MessageDialogWithLink(final Shell parentShell, final String dialogTitle,
			final String dialogMessage, final int kind, final String[] dialogButtonLabels,
			final int defaultIndex) {
		super(parentShell, dialogTitle, null, dialogMessage, kind, dialogButtonLabels,
				defaultIndex);
	}

	/**
	 * Get the dialog buttons according to the specified kind (type) of dialog
	 * @param kind
	 * @return
	 */
	private static String[] getButtonLabels(final int kind) {
		String[] dialogButtonLabels;

		switch (kind) {
		// An unknown kind falls back to a single OK button, so dialogButtonLabels is always
		// assigned.
		case INFORMATION:case WARNING: case ERROR: default:
			dialogButtonLabels = new String[] { IDialogConstants.OK_LABEL };
			break;

		case QUESTION:
			dialogButtonLabels = new String[] { IDialogConstants.YES_LABEL,
					IDialogConstants.NO_LABEL };
			break;

		case CONFIRM:
			dialogButtonLabels = new String[] { IDialogConstants.OK_LABEL,
					IDialogConstants.CANCEL_LABEL };
			break;

		case QUESTION_WITH_CANCEL:
			dialogButtonLabels = new String[] { IDialogConstants.YES_LABEL,
					IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL };
			break;
		}
		
		return dialogButtonLabels;
	}

	/**
	 * Update the message selection listener.
	 * @param selectionListener
	 * @return A reference to itself.
	 */
	public MessageDialogWithLink setSelectionListener(final Listener selectionListener) {
		fSelectionListener = selectionListener;
		return this;
	}

	@Override
	protected Control createMessageArea(final Composite composite) {
		Image image = getImage();
		if (image != null) {
			imageLabel = new Label(composite, SWT.NULL);
			image.setBackground(imageLabel.getBackground());
			imageLabel.setImage(image);
			addAccessibleListeners(imageLabel, image);
			GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(
					imageLabel);
		}
		if (message != null) {
			// Link shows <a>…</a> segments as clickable. A click fires SWT.Selection, with the
			// href or the link text as the event text.
			Link messageLabel = new Link(composite, getMessageLabelStyle());
			messageLabel.setText(message);
			messageLabel.setBackground(messageLabel.getParent().getBackground());
			if (fSelectionListener != null) {
				messageLabel.addListener(SWT.Selection, fSelectionListener);
			}
			// The 300-dialog-unit width hint scales with the font and sets where the message
			// wraps. SWT.DEFAULT leaves the height free.
			GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
					.hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT)
					.applyTo(messageLabel);
		}

		return composite;
	}

	/**
	 * Final, so subclasses cannot add a custom area below the message.
	 */
	@Override
	protected final Control createCustomArea(final Composite parent) {
		return super.createCustomArea(parent);
	}

	private void addAccessibleListeners(final Label label, final Image image) {
		label.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(final AccessibleEvent event) {
				String accessibleMessage = MessageDialogWithLink.this
						.getAccessibleMessageFor(image);
				// With no known text for the image, the default accessible name is kept.
				if (accessibleMessage == null)
					return;
				event.result = accessibleMessage;
			}
		});
	}

	/**
	 * Only the four standard dialog icons map to a name; any other image gives null.
	 */
	private String getAccessibleMessageFor(final Image image) {
		if (image.equals(getErrorImage()))
			return JFaceResources.getString("error");
		if (image.equals(getWarningImage()))
			return JFaceResources.getString("warning");
		if (image.equals(getInfoImage()))
			return JFaceResources.getString("info");
		if (image.equals(getQuestionImage()))
			return JFaceResources.getString("question");

		return null;
	}

}
