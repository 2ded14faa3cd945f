/*
 * Supplies the shared layout and buttons for the startup wizard's ending pages. The layout stacks
 * a form from the subclass, a usage-statistics checkbox with an info link, and a Back, Activate,
 * Cancel row. doCreateControl builds these in that order and stores the buttons, so the button
 * getters return null before it runs. Activate, and Enter in fields given the shared key listener,
 * pass the page to the wizard part's tryToActive. Static helpers open the registration, password
 * and manual activation locations, logging any failure.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.WRSplashHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.internal.server.ServerHandlerFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public abstract class AbstractStartupWizardEndingPagePart
		extends
			AbstractStartupWizardPagePart {
	/**
	 * Created checked in appendCollectUsageStatistics and read by isCollectUsageStatistics.
	 */
	private Button fCheckbox;
	private Button fBackBtn;
	private Button fFinishBtn;
	private Button fCancelBtn;
	/**
	 * Shared by every field that should submit the page. Enter calls performFinishPressed only
	 * while Activate is enabled, so it follows the same state as a click. Any Throwable is logged
	 * rather than passed to SWT.
	 */
	private final KeyListener fEnterKeyListenerAbleToFinishPressed = new KeyAdapter() {

		@Override
		public final void keyPressed(KeyEvent e) {
			try {
				if (e.character == SWT.CR) {
					if (getFinishButton().isEnabled())
						performFinishPressed();
				}
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIStartupPlugin.getDefault()
						.getBundle());
			}
		}

	};

	protected final KeyListener getEnterKeyListenerAbleToFinishPressed() {
		return fEnterKeyListenerAbleToFinishPressed;
	}

	AbstractStartupWizardEndingPagePart(StartupWizardPart startupWizardPart) {
		super(startupWizardPart);
	}

	protected final Button getBackButton() {
		return fBackBtn;
	}

	protected final Button getFinishButton() {
		return fFinishBtn;
	}

	protected final Button getCancelButton() {
		return fCancelBtn;
	}

	/**
	 * Hides the Back button if it is visible, since canPerformBack returns false; the null and
	 * disposed checks let this run before the controls exist or after they are gone.
	 */
	@Override
	void notifyTurnedOn() {
		final Button backBtn = getBackButton();
		if (backBtn != null && !backBtn.isDisposed() && backBtn.isVisible()) {
			if (!canPerformBack())
				backBtn.setVisible(false);
		}
	}

	@Override
	public final Composite doCreateControl(final Composite parent) {
		final Composite panel = new Composite(parent, SWT.NULL);
		panel.setFont(panel.getParent().getFont());
		{ // layout: panel
			final GridData mainPanelGridData = new GridData(SWT.FILL, SWT.FILL,
					true, true, 1, 1);
			panel.setLayoutData(mainPanelGridData);
			final GridLayout mainPanelGridLayout = new GridLayout();
			mainPanelGridLayout.verticalSpacing = 0;
			mainPanelGridLayout.horizontalSpacing = 0;
			mainPanelGridLayout.marginHeight = 0;
			mainPanelGridLayout.marginWidth = 0;
			panel.setLayout(mainPanelGridLayout);
		}

		// The form comes first and the checkbox row after it, both above the button row, because
		// children of this one-column grid stack in creation order.
		createForm(panel);
		appendCollectUsageStatistics(panel);

		/* BUTTONS: BACK, ACTIVATE, CANCEL */
		{
			{
				final Button[] buttons;
				{
					final boolean atTheRight = true;
					final String[] buttonNames = { "Back", "Activate", "Cancel" };
					// The indexes below read the array in the order of buttonNames: 0 Back, 1
					// Activate, 2 Cancel.
					buttons = createButtonsPanel(panel, buttonNames,
							atTheRight);
				}
				{
					fBackBtn = buttons[0];
					fBackBtn.setEnabled(true);
					fFinishBtn = buttons[1];
					fCancelBtn = buttons[2];
				}
			}

			// Each listener sends default selection to widgetSelected and catches any Throwable,
			// so a failing action is logged instead of leaving the SWT event loop.
			getBackButton().addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						performBackPressed();
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIStartupPlugin.getDefault()
								.getBundle());
					}
				}

			});

			getFinishButton().addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						performFinishPressed();
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIStartupPlugin.getDefault()
								.getBundle());
					}
				}

			});

			getCancelButton().addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						performCancelPressed();
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIStartupPlugin.getDefault()
								.getBundle());
					}
				}

			});

		}

		return panel;
	}

	protected final boolean canPerformBack() {
		return false;
	}

	/**
	 * Throws whenever it is called; the Back listener logs the exception, and notifyTurnedOn hides
	 * the button because canPerformBack is false.
	 */
	private final void performBackPressed() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Passes this page to the wizard part's tryToActive.
	 */
	private final void performFinishPressed() {
		getStartupWizardPart().tryToActive(this);
	}

	protected abstract Composite createForm(final Composite panel);

	protected final void appendCollectUsageStatistics(Composite parent) {
		Composite fPanel;
		{

			fPanel = new Composite(parent, SWT.NULL);
			fPanel.setFont(fPanel.getParent().getFont());
			{ // layout fPanel
				GridData fPanelGridData = new GridData(SWT.FILL, SWT.BEGINNING, true,
						false, ((GridLayout) parent.getLayout()).numColumns, 1);
				fPanel.setLayoutData(fPanelGridData);
				{
					// Three columns: checkbox, link, and an empty label that takes the spare
					// width.
					GridLayout fPanelGridLayout = new GridLayout(3, false);
					fPanelGridLayout.verticalSpacing = 0;
					fPanelGridLayout.horizontalSpacing = 0;
					fPanelGridLayout.marginHeight = 0;
					fPanelGridLayout.marginWidth = 0;
					fPanel.setLayout(fPanelGridLayout);
				}
			}
			
			{
				fCheckbox = new Button(fPanel, SWT.CHECK);
				fCheckbox.setSelection(true);
				GridData gridData = new GridData(SWT.NONE,
						SWT.NONE, false, false, 1, 1);
				// A 2-pixel top indent and a 16-pixel preferred width size the checkbox cell next
				// to the link.
				gridData.verticalIndent = 2;
				gridData.widthHint = 16;
				fCheckbox.setLayoutData(gridData);
			}

			{
				final Hyperlink collectUsageStatisticsHyperlink;

				{
					collectUsageStatisticsHyperlink = createHyperlink(fPanel, "Collect Usage Statistics");
					{
						GridData gridData = new GridData(SWT.FILL,
								SWT.NONE, false, false, 1, 1);
						collectUsageStatisticsHyperlink.setLayoutData(gridData);
					}
					
					collectUsageStatisticsHyperlink.addHyperlinkListener(
							new HyperlinkAdapter() {

								@Override
								public void linkActivated(HyperlinkEvent e) {
									try {
										MessageDialog.openInformation(collectUsageStatisticsHyperlink.getShell(), "Usage Statistics", "Acme is able to periodically collect usage statistics describing the frequency of use of its prominent features.\n\nIf you choose to send usage statistics, Acme may collect a limited number of non-personal summary information aimed to improve Acme. This information will be sent to Acme when it automatically checks for updates.");
									} catch (Throwable exception) {
										Logs.logError(exception, WRUIStartupPlugin.getDefault().getBundle());
									}
								}
								
							});
				}

				
				
				StartupWizardFields.createLabel(fPanel, null)
				.setLayoutData(
						new GridData(SWT.FILL, SWT.BEGINNING, true, false,
								1, 1));
			}
			
		}
	}
	
	/**
	 * Returns false when the checkbox was never created or has been disposed, so it is safe to
	 * call after the page closes.
	 */
	public final boolean isCollectUsageStatistics() {
		if ( fCheckbox != null && !fCheckbox.isDisposed() && fCheckbox.getSelection() )
			return true;
		else
			return false;
	}
	
	@SuppressWarnings("all")
	private static final boolean CALL_EXTERNAL_PROGRAM_LAUNCH = "".equals("");
	
	/**
	 * Opens the password recovery location through Program.launch, which uses the system's default
	 * handler; failures are logged, not thrown.
	 */
	static void performForgotYourPassword(Shell shell) {
		try {
			if ( CALL_EXTERNAL_PROGRAM_LAUNCH )
				Program.launch(WRSplashHelper.GET_PASSWORD_URL);
			else
				BrowserDialog.openBrowserDialog(shell, 
					WRSplashHelper.GET_PASSWORD_URL, 1024, 738, "Acme - Password", true);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIStartupPlugin.getDefault().getBundle());
		}
	}
	
	static void performRegister(Shell shell) {
		try {
			if ( CALL_EXTERNAL_PROGRAM_LAUNCH )
				Program.launch(AbstractStartupWizardCommunityEndingPagePart.REGISTER_URL);
			else
				BrowserDialog.openBrowserDialog(shell, 
						AbstractStartupWizardCommunityEndingPagePart.REGISTER_URL, 1024, 738, "Acme - Registration", true);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIStartupPlugin.getDefault().getBundle());
		}
	}
	
	/**
	 * Public, unlike the other two helpers, and opens the manual activation location in the same
	 * way.
	 */
	public static void performManualActivation(Shell shell) {
		try {
			if ( CALL_EXTERNAL_PROGRAM_LAUNCH )
				Program.launch(ServerHandlerFactory.MANUAL_ACTIVATION_LOCATION);
			else
				BrowserDialog.openBrowserDialog(shell, 
						ServerHandlerFactory.MANUAL_ACTIVATION_LOCATION, 600, 450,
						ServerHandlerFactory.MANUAL_ACTIVATION_LOCATION,
						false);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIStartupPlugin.getDefault().getBundle());
		}
	}
	
}
