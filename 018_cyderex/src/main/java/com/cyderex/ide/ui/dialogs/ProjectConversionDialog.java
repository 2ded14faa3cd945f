/*
 * Shows a resizable warning dialog with a title, a top message, an optional hyperlink that opens a
 * help resource, and a bottom message. createDialogArea builds only the message area. There the
 * texts follow the inherited icon in their own single-column grid and wrap at a fixed width.
 */
package com.cyderex.ide.ui.dialogs;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ProjectConversionDialog extends IconAndMessageDialog {
	
	private final String	title;
	/**
	 * Both messages must be non-null, since Label.setText rejects null.
	 */
	private final String 	messageTop;
	private final String 	messageBottom;
	private final String	linkText;
	private final String	linkHRef;

	public ProjectConversionDialog(Shell parentShell, String title, String messageTop, String messageBottom, String linkText, String  linkHRef) {
		super(parentShell);
		
		this.title = title;
		this.messageTop = messageTop;
		this.messageBottom = messageBottom;
		this.linkText = linkText;
		this.linkHRef = linkHRef;
		
		// RESIZE lets the user enlarge the dialog; the texts still wrap at the fixed width set in
		// createMessageArea.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	/**
	 * Configures the shell, setting the dialog title.
	 * 
	 * @param shell
	 *            to be configured
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}
	
	/**
	 * The parent itself is returned as the dialog area; no extra composite is wrapped around the
	 * message area.
	 */
	protected Control createDialogArea(Composite parent) {
		createMessageArea(parent);
		return parent;
	}
	
	/**
	 * Creates the message area with the top message, an optional help link
	 * and the bottom message.
	 *
	 * @param composite
	 *            The parent composite to contain the message area
	 * @return the message area control
	 */
	protected Control createMessageArea(Composite composite) {
		// The base call adds the icon from getImage; the texts follow in a separate composite so
		// they stack in one column.
		composite = (Composite) super.createMessageArea(composite);

		
		Composite mainComposite = new Composite(composite, SWT.NONE);
		mainComposite.setFont(mainComposite.getParent().getFont());
		
		GridLayout gl = new GridLayout();
		gl.horizontalSpacing = 0;
		// Five pixels of vertical space separate the top message, the link and the bottom message.
		gl.verticalSpacing = 5;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		mainComposite.setLayout(gl);
		GridData gd = null;
		gd = new GridData(GridData.FILL_BOTH);
		// The fixed 300-DLU width makes the wrapping labels break lines at that width instead of
		// widening the shell. A heightHint of SWT.DEFAULT lets the height follow the wrapped
		// text.
		gd.widthHint = this.convertHorizontalDLUsToPixels(300);
		gd.heightHint = SWT.DEFAULT;
		mainComposite.setLayoutData(gd);
		
		Label messageLabelTop = new Label(mainComposite, getMessageLabelStyle());
		messageLabelTop.setText(messageTop);
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.widthHint = convertHorizontalDLUsToPixels(300);
		gd.heightHint = SWT.DEFAULT;
		messageLabelTop.setLayoutData(gd);
		
		
		// isBlank treats null, empty and whitespace-only link text alike; in those cases the link
		// is left out and only the two messages appear.
		if (!StringUtils.isBlank(linkText)) {
			HyperlinkSettings linkSettings = new HyperlinkSettings(mainComposite.getDisplay());
			Color activeForeground = linkSettings.getActiveForeground();
			ImageHyperlink hLink = new ImageHyperlink(mainComposite, SWT.NONE);
			hLink.setFont(hLink.getParent().getFont());
			hLink.setUnderlined(true);
			// The active link colour from HyperlinkSettings is applied so the text looks like a
			// link.
			hLink.setForeground(activeForeground);
			hLink.setText(linkText);
			hLink.setHref(linkHRef);
			hLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// A null display makes BusyIndicator use the current thread's display and show
					// a busy cursor while the help system opens linkHRef.
					BusyIndicator.showWhile(null, new Runnable() {
						
						@Override
						public void run() {
							PlatformUI.getWorkbench().getHelpSystem()
								.displayHelpResource(linkHRef);
						}
					});
				}
			});
		}
		
		Label messageLabelBottom = new Label(mainComposite, getMessageLabelStyle());
		messageLabelBottom.setText(messageBottom);
		// Unlike the top label, the bottom label grabs vertical space, so extra height from
		// resizing goes to the last message.
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = convertHorizontalDLUsToPixels(300);
		gd.heightHint = SWT.DEFAULT;
		messageLabelBottom.setLayoutData(gd);
		
		return composite;
	}

	protected Image getImage() {
		// Supplies the standard warning icon that the base message area places before the texts.
		return getWarningImage();
	}
}
