/*
 * Base for the startup wizard's pages. A subclass builds its widgets in doCreateControl, which
 * createControl calls and whose composite it keeps. Every text field made here shares one
 * listener, which calls updateFormStatus on each key release and on each text change.
 * createButtonsPanel builds a row holding an error area, disabled push buttons and an optional
 * proxy-settings link. The error area paints whatever errorMessage holds, so setErrorMessage may
 * only be called after createButtonsPanel has created that area.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.WRSplashHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

abstract class AbstractStartupWizardPagePart {

	protected static final String BTN_LABEL_BACK = "Back";
	protected static final String BTN_LABEL_CONTINUE = "Continue";
	protected static final String BTN_LABEL_ACTIVATE = "Activate";
	protected static final String BTN_LABEL_CANCEL = "Cancel";

	private static final int BTN_WIDTH = 90;

	/**
	 * The owning wizard part, fixed at construction; performCancelPressed passes the cancel on to
	 * it.
	 */
	private final StartupWizardPart fStartupWizardPart;
	/**
	 * Stays null until createControl has run.
	 */
	private Composite fComposite;

	/**
	 * Holds the text set by setErrorMessage and is read by the error area's paint listener; while
	 * it is null, nothing visible is drawn, because defaultString turns it into an empty string.
	 */
	private String errorMessage;
	/**
	 * Assigned by createButtonsPanel; each call replaces it, so setErrorMessage redraws only the
	 * area built last.
	 */
	private Composite errorMessageControl;

	/**
	 * One instance serves every field made by the create*Field methods. It catches any Throwable
	 * from updateFormStatus and logs it against the startup plugin's bundle, so the exception does
	 * not leave the SWT key or modify handler.
	 */
	private final _TextFieldListener fTextFieldListener = new _TextFieldListener() {
		@Override
		public void perform() {
			try {
				updateFormStatus();
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIStartupPlugin.getDefault()
						.getBundle());
			}
		}
	};

	AbstractStartupWizardPagePart(final StartupWizardPart startupWizardPart) {
		fStartupWizardPart = startupWizardPart;
	}

	protected final StartupWizardPart getStartupWizardPart() {
		return fStartupWizardPart;
	}

	protected final Composite getComposite() {
		return fComposite;
	}

	protected final String getErrorMessage() {
		return errorMessage;
	}

	final Composite createControl(final Composite parent) {
		// Keeping the result here is what lets getComposite return it later.
		fComposite = doCreateControl(parent);
		return fComposite;
	}

	abstract Composite doCreateControl(final Composite parent);

	abstract void notifyTurnedOn();

	/**
	 * Runs on every key release and every text change in a field made here, so one typed character
	 * usually triggers it twice.
	 */
	abstract void updateFormStatus();

	// --- Producing widgets ---

	protected static final Label createLabel(final Composite parent, final String text) {
		return StartupWizardFields.createLabel(parent, text);
	}

	/** A field whose Enter key does nothing of its own. */
	protected final Text createTextField(final Composite parent) {
		// An empty KeyAdapter stands in for the Enter-key listener; status updates still come
		// through fTextFieldListener.
		return StartupWizardFields.createTextField(parent, new KeyAdapter() {
		}, fTextFieldListener);
	}

	protected final Text createUsernameField(final Composite fieldsPanel,
			final KeyListener enterKeyListenerAbleToFinishPressed) {
		// The caller's key listener handles Enter; all other updates go through the shared field
		// listener.
		return StartupWizardFields.createUsernameField(fieldsPanel,
				enterKeyListenerAbleToFinishPressed, fTextFieldListener);
	}

	protected final Text createPasswordField(final Composite fieldsPanel,
			final KeyListener enterKeyListenerAbleToFinishPressed) {
		return StartupWizardFields.createPasswordField(fieldsPanel,
				enterKeyListenerAbleToFinishPressed, fTextFieldListener);
	}

	protected final Text createSerialField(final Composite fieldsPanel,
			final KeyListener enterKeyListenerAbleToFinishPressed) {
		return StartupWizardFields.createSerialField(fieldsPanel,
				enterKeyListenerAbleToFinishPressed, fTextFieldListener);
	}

	protected final void performCancelPressed() {
		getStartupWizardPart().cancel();
	}

	protected static final Hyperlink createHyperlink(final Composite parent,
			final String text) {
		// Uses the parent's font, the system white and an underline; if text is null, the
		// hyperlink's default text is left as it is.
		Hyperlink hyperlink = new Hyperlink(parent, SWT.NONE);
		hyperlink.setFont(parent.getFont());
		hyperlink.setForeground(Display.getDefault().getSystemColor(
				SWT.COLOR_WHITE));
		hyperlink.setUnderlined(true);
		if (text != null) {
			hyperlink.setText(text);
		}

		return hyperlink;
	}

	/**
	 * Creates the buttons panel, containing the error message area, the
	 * buttons and an optional link to the proxy settings.
	 * 
	 * @param parent
	 * @param labels
	 * null to create no buttons (just to insert the error message)
	 * @param appendConfigureProxySettingsLink
	 * @return the created buttons, disabled
	 */
	protected final Button[] createButtonsPanel(final Composite parent,
			final String[] labels, final boolean appendConfigureProxySettingsLink) {
		// A null labels array counts as zero buttons, so the panel holds only the error area and
		// the link row.
		int count = labels != null ? labels.length : 0;

		Composite buttonsPanel = new Composite(parent, SWT.NONE);
		buttonsPanel.setFont(buttonsPanel.getParent().getFont());
		GridData buttonsPanelGridData = new GridData(GridData.FILL,
				GridData.FILL, true, false, 1, 1);
		buttonsPanelGridData.verticalIndent = 5;
		buttonsPanel.setLayoutData(buttonsPanelGridData);
		// One column for the error area plus one for each button; for example, {Back, Continue}
		// gives 3 columns, with the error area on the left taking the spare width.
		GridLayout buttonsPanelGridLayout = new GridLayout(count + 1, false);
		buttonsPanelGridLayout.verticalSpacing = 5;
		buttonsPanelGridLayout.horizontalSpacing = 5;
		buttonsPanelGridLayout.marginHeight = 0;
		buttonsPanelGridLayout.marginWidth = 0;
		buttonsPanel.setLayout(buttonsPanelGridLayout);

		/* Error messages... */

		errorMessageControl = new Composite(buttonsPanel, SWT.NONE);
		errorMessageControl.setFont(errorMessageControl.getParent().getFont());
		GridData errorMessageControlGridData = new GridData(GridData.FILL,
				GridData.FILL, true, false, 1, 1);
		// A small height hint; the area grabs horizontal space but not vertical space.
		errorMessageControlGridData.heightHint = 10;
		errorMessageControl.setLayoutData(errorMessageControlGridData);

		GridLayout errorMessageControlGridLayout = new GridLayout();
		errorMessageControlGridLayout.verticalSpacing = 0;
		errorMessageControlGridLayout.horizontalSpacing = 0;
		errorMessageControlGridLayout.marginHeight = 0;
		errorMessageControlGridLayout.marginWidth = 0;
		errorMessageControl.setLayout(errorMessageControlGridLayout);

		errorMessageControl.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(final PaintEvent e) {
				try {
					// Draws at the event's origin with a transparent background, using the splash
					// error font and colour.
					e.gc.setFont(WRSplashHelper.SPLASH_ERROR_FONT);
					e.gc.setForeground(WRSplashHelper.SHELL_ERROR_COLOR);
					e.gc.drawText(
							StringUtils.defaultString(errorMessage),
							e.x, e.y, true);
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIStartupPlugin.getDefault().getBundle());
				}
			}
		});

		/* Buttons... */

		Button[] buttons = new Button[count];
		for (int i = 0; i < count; i++) {
			final Button btn;
			buttons[i] = btn = new Button(buttonsPanel, SWT.PUSH);
			// Every button starts disabled; the subclass decides when to enable it, typically from
			// updateFormStatus.
			btn.setEnabled(false);
			btn.setText(labels[i]);
			GridData gridData = new GridData(GridData.FILL, GridData.FILL,
					false, false, 1, 1);
			gridData.widthHint = BTN_WIDTH;
			btn.setLayoutData(gridData);
			btn.setFont(btn.getParent().getFont());
		}

		/* Configure proxy settings... */

		Composite proxyLinkPanel = new Composite(buttonsPanel, SWT.NONE);
		proxyLinkPanel.setFont(proxyLinkPanel.getParent().getFont());
		// The span equals the panel's column count, so the link row always sits on a row of its
		// own beneath the error area and the buttons.
		GridData gridData = new GridData(GridData.FILL, GridData.CENTER, true,
				false, ((GridLayout) buttonsPanel.getLayout()).numColumns, 1);
		gridData.heightHint = 20;
		proxyLinkPanel.setLayoutData(gridData);

		// Three columns: an empty filler label that grabs the spare width and pushes the prompt
		// and the hyperlink to the right. When the link is not wanted, this panel stays empty but
		// still keeps its 20-pixel height hint.
		final GridLayout proxyLinkPanelGridLayout = new GridLayout(3, false);
		proxyLinkPanelGridLayout.verticalSpacing = 5;
		proxyLinkPanelGridLayout.horizontalSpacing = 5;
		proxyLinkPanelGridLayout.marginHeight = 0;
		proxyLinkPanelGridLayout.marginWidth = 0;
		proxyLinkPanel.setLayout(proxyLinkPanelGridLayout);

		if (appendConfigureProxySettingsLink) {
			StartupWizardFields.createLabel(proxyLinkPanel, null)
					.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
			StartupWizardFields
					.createLabel(proxyLinkPanel, "Trouble with activation?")
					.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
			final Hyperlink configureProxyHyperlink = createHyperlink(
					proxyLinkPanel, "Configure Proxy Settings.");
			configureProxyHyperlink.setLayoutData(new GridData(GridData.FILL,
					GridData.CENTER, false, false, 1, 1));
			configureProxyHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(final HyperlinkEvent event) {
					try {
						// The proxy dialog opens over the hyperlink's shell; any failure is logged
						// rather than thrown out of the listener.
						WRSplashHelper.showConfigureProxyDialog(configureProxyHyperlink.getShell());
					} catch (Throwable e) {
						Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
					}
				}
			});
		}

		return buttons;
	}

	/**
	 * The error message control will be repainted as soon as possible.
	 * 
	 * @param errorMessage
	 */
	protected final void setErrorMessage(final String errorMessage) {
		// Null becomes empty, and a single trailing period is removed: "Invalid serial." becomes
		// "Invalid serial", and "a.." becomes "a.".
		this.errorMessage = StringUtils.removeEnd(StringUtils.defaultString(errorMessage), ".");
		errorMessageControl.redraw();
	}

	// --- Private classes ---

	abstract static class _TextFieldListener implements KeyListener,
			ModifyListener {

		/**
		 * Key presses are ignored; the update runs on release instead.
		 */
		@Override
		public final void keyPressed(final KeyEvent e) {
			// Nothing
		}

		@Override
		public final void keyReleased(final KeyEvent e) {
			perform();
		}

		@Override
		public final void modifyText(final ModifyEvent e) {
			// Text changes also come from setText and paste, not only typing, so these also update
			// the form status.
			perform();
		}

		public abstract void perform();

	}

}
