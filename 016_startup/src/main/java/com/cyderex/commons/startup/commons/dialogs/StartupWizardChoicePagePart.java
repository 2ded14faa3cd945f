/*
 * Builds the first activation page of the startup wizard, where the user picks a full license or
 * an application license, and sends the wizard to the matching next step. doCreateControl lays out
 * a heading, two radio buttons with clickable labels, a licensing link and a Back/Continue/Cancel
 * row. Every radio click, label click and Continue press ends in radioButtonPressed or
 * performContinuePressed. Continue starts disabled and is enabled by radioButtonPressed, which
 * also records in fChosenRadioButton that a choice exists. notifyTurnedOn runs when the page is
 * shown and may preselect the full license from the wizard's stored name and serial, but only
 * until a choice has been recorded.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.WRSplashHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

final class StartupWizardChoicePagePart extends AbstractStartupWizardPagePart {

	private Button fFullLicenseBtn;
	private Button fApplicationLicenseBtn;
	private Button fContinueBtn;
	private Button fCancelBtn;
	
	/**
	 * Set once a radio choice has enabled Continue; nothing in this class clears it, so later
	 * visits to the page keep the user's selection instead of re-running the preselection in
	 * notifyTurnedOn.
	 */
	private boolean fChosenRadioButton;
	
	StartupWizardChoicePagePart(StartupWizardPart startupWizardPart) {
		super(startupWizardPart);
	}
	
	// -------------------------------------------------------------------------
	//
	// Control Creation Methods
	//
	// -------------------------------------------------------------------------
	
	@Override
	public Composite doCreateControl(Composite parent) {
		
		// createMainPanel
		
		final Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		
		final GridData mainPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		panel.setLayoutData(mainPanelGridData);
		
		final GridLayout mainPanelGridLayout = new GridLayout();
		// Zero spacing and margins on the outer panel leave every gap to the nested panels and the
		// fixed spacer below.
		mainPanelGridLayout.verticalSpacing = 0;
		mainPanelGridLayout.horizontalSpacing = 0;
		mainPanelGridLayout.marginHeight = 0;
		mainPanelGridLayout.marginWidth = 0;
		panel.setLayout(mainPanelGridLayout);
		
		{
			// setupTopLabel
			
			final Label label = createLabel(panel, "Product activation:");
			label.setFont(WRSplashHelper.SPLASH_HEADER_01_FONT);

			final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			label.setLayoutData(gridData);
		}
		
		// One listener is shared by both radio buttons and by the label mouse handlers; it never
		// reads its event argument, which is why the label handlers can pass null.
		final SelectionListener radioBtnSelectionListener = new SelectionListener() {
			
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			
			public void widgetSelected(SelectionEvent e) {
				try {
					// called for radio buttons and for clicks on their labels
					radioButtonPressed();
				} catch ( final Throwable exception ) {
					// Failures are logged and not rethrown, so an exception in the handler does
					// not escape the SWT listener.
					WRUIStartupPlugin.logException(exception, "com.cyderex.commons.startup");
				}
			}
		};
		
		{
			// createRadioButtonsPanel
			
			final Composite radioButtonsPanel = new Composite(panel, SWT.NONE);
			radioButtonsPanel.setFont(radioButtonsPanel.getParent().getFont());
			
			final GridData radioButtonsPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			radioButtonsPanel.setLayoutData(radioButtonsPanelGridData);
			
			// Two columns, so each row is a radio button followed by its descriptive label.
			final GridLayout radioButtonsPanelGridLayout = new GridLayout(2, false);
			radioButtonsPanelGridLayout.verticalSpacing = 5;
			radioButtonsPanelGridLayout.horizontalSpacing = 5;
			radioButtonsPanelGridLayout.marginHeight = 0;
			radioButtonsPanelGridLayout.marginWidth = 0;
			radioButtonsPanel.setLayout(radioButtonsPanelGridLayout);
			
			{
				// setupFullLicenseBtn
				
				// add button
				fFullLicenseBtn = new Button(radioButtonsPanel, SWT.RADIO);
				final GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, true);
				fFullLicenseBtn.setLayoutData(gridData);
				// add selection behavior
				fFullLicenseBtn.addSelectionListener(radioBtnSelectionListener);
				
				// add label clickable and double clickable
				final Label label = createLabel(radioButtonsPanel, "I have acquired an Annual, Perpetual or Academic License");
				label.setFont(WRSplashHelper.SPLASH_HEADER_02_FONT);
				final GridData gridData2 = new GridData(SWT.BEGINNING, SWT.CENTER, true, true);
				label.setLayoutData(gridData2);
				// add behaviors
				label.addMouseListener(new MouseAdapter() {
					// Calling mouseDown again re-asserts the full-license selection before
					// continuing, so performContinuePressed finds a selected button instead of
					// reaching its Unexpected state branch.
					public void mouseDoubleClick(MouseEvent e) {
						try {
							// message dispatched in this order:
							// 1) mouseDown
							// 2) mouseUp
							// 3) mouseDoubleClick
							mouseDown(e);
							performContinuePressed();
						} catch ( final Throwable exception ) {
							WRUIStartupPlugin.logException(exception, "com.cyderex.commons.startup");
						}
					}

					public void mouseDown(MouseEvent e) {
						try {
							// clicked area of label
							fFullLicenseBtn.setSelection(true);
							fApplicationLicenseBtn.setSelection(false);
							radioBtnSelectionListener.widgetSelected(null);
						} catch ( final Throwable exception ) {
							WRUIStartupPlugin.logException(exception, "com.cyderex.commons.startup");
						}
					}
				});
			}
			
			{
				// setupApplicationLicenseBtn
				
				// add button
				fApplicationLicenseBtn = new Button(radioButtonsPanel, SWT.RADIO);
				final GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, true);
				fApplicationLicenseBtn.setLayoutData(gridData);
				// add selection behavior
				fApplicationLicenseBtn.addSelectionListener(radioBtnSelectionListener);
				
				// add label clickable and double clickable
				final Label label = createLabel(radioButtonsPanel, "I want to use the product under an Application License");
				label.setFont(WRSplashHelper.SPLASH_HEADER_02_FONT);
				final GridData gridData2 = new GridData(SWT.BEGINNING, SWT.CENTER, true, true);
				label.setLayoutData(gridData2);
				// add behaviors
				label.addMouseListener(new MouseAdapter() {
					// Same sequence as the full-license label, but here performContinuePressed
					// leads to the username and password step.
					public void mouseDoubleClick(MouseEvent e) {
						try {
							// message dispatched in this order:
							// 1) mouseDown
							// 2) mouseUp
							// 3) mouseDoubleClick
							mouseDown(e);
							performContinuePressed();
						} catch ( final Throwable exception ) {
							WRUIStartupPlugin.logException(exception, "com.cyderex.commons.startup");
						}
					}

					public void mouseDown(MouseEvent e) {
						try {
							// clicked area of label
							fFullLicenseBtn.setSelection(false);
							fApplicationLicenseBtn.setSelection(true);
							radioBtnSelectionListener.widgetSelected(null);
						} catch ( final Throwable exception ) {
							WRUIStartupPlugin.logException(exception, "com.cyderex.commons.startup");
						}
					}
				});
			}
		}
		
		{
			// createEmptySpacer
			
			final Label label  = createLabel(panel, null);			 
			final GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			// Fixed 32-pixel gap between the radio choices and the licensing link row.
			gridData.heightHint = 32;
			label.setLayoutData(gridData);
		}
		
		{
			// createHyperlinksPanel
			
			final Composite hyperlinkPanel = new Composite(panel, SWT.NONE);
			hyperlinkPanel.setFont(hyperlinkPanel.getParent().getFont());

			final GridData hyperlinkPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			hyperlinkPanel.setLayoutData(hyperlinkPanelGridData);

			final GridLayout hyperlinkPanelGridLayout = new GridLayout(2, false);
			hyperlinkPanelGridLayout.verticalSpacing = 0;
			hyperlinkPanelGridLayout.horizontalSpacing = 0;
			hyperlinkPanelGridLayout.marginHeight = 0;
			hyperlinkPanelGridLayout.marginWidth = 0;
			hyperlinkPanel.setLayout(hyperlinkPanelGridLayout);
			
			{
				// setupNeedHelpLabel
				
				// add label for hyperlink
				final Label label = createLabel(hyperlinkPanel, "Need more information?");
				final GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
				label.setLayoutData(gridData);
			}
			
			{
				// setupLicensingHyperlink
				
				// add hyperlink itself
				final Hyperlink hyperlink = createHyperlink(hyperlinkPanel, "See Licensing and Prices");
				final GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1);
				gridData.horizontalIndent = 5;
				hyperlink.setLayoutData(gridData);
				
				// add behavior hyperlink itself
				hyperlink.addHyperlinkListener(new HyperlinkAdapter() {	
					public void linkActivated(HyperlinkEvent event) {
						try {	
							// Opens the licensing page in a browser dialog parented to this page's
							// shell; any exception from opening it is logged, not rethrown.
							BrowserDialog.openBrowserDialog(hyperlink.getShell(), WRSplashHelper.LICENSING_AND_PRICES_URL, 1024, 738, "CydeRex - Licensing and Prices", true);
						} catch ( final Throwable e ) {
							WRUIStartupPlugin.logException(e, "com.cyderex.commons.startup");
						}
					}
				});
			}
		}
		{
			// createButtonsPanel
			
			final Button[] buttons = createButtonsPanel(panel, new String[] { "Back", "Continue", "Cancel" }, false );
			fContinueBtn = buttons[1];
			fCancelBtn = buttons[2];
			
			// "continue" stays disabled until a radio button is selected
			
			fContinueBtn.setEnabled(false);
			fCancelBtn.setEnabled(true);
			
			// setupContinueBtn
			fContinueBtn.addSelectionListener(new SelectionListener() {
				
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
				
				public void widgetSelected(SelectionEvent e) {
					try {
						// Same routine as the label double-clicks; because Continue is only
						// enabled after a choice, one of the selected-button branches is normally
						// reached.
						performContinuePressed();
					} catch ( final Throwable exception ) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.commons.startup");
					}
				}
			});
			
			// setupCancelBtn
			fCancelBtn.addSelectionListener(new SelectionListener() {
				
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
				
				public void widgetSelected(SelectionEvent e) {
					try {
						performCancelPressed();
					} catch ( final Throwable exception ) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.commons.startup");
					}
				}
			});

		}

		return panel;
	}
	
	// -------------------------------------------------------------------------
	//
	// Action Events
	//
	// -------------------------------------------------------------------------
	
	protected void performContinuePressed() {
		// Each button is checked for null and disposal before its selection is read. Full license
		// leads to the name and serial step and application license to the username and password
		// step. With neither selected the RuntimeException is thrown, and every caller in this
		// class catches and logs it.
		if ( fFullLicenseBtn != null && !fFullLicenseBtn.isDisposed() && fFullLicenseBtn.getSelection() ) {
			getStartupWizardPart().turn(StartupWizardPart.StepId.NAME_SERIAL);
		} else if ( fApplicationLicenseBtn != null && !fApplicationLicenseBtn.isDisposed() && fApplicationLicenseBtn.getSelection() ) {
			getStartupWizardPart().turn(StartupWizardPart.StepId.USER_PASSWORD);
		} else {
			// unexpected states throw an exception
			
			throw new RuntimeException("Unexpected state");
		}
	}
	
	/**
	 * Acts only while Continue exists and is not disposed; otherwise the choice is not recorded
	 * either, so notifyTurnedOn may still preselect on a later visit.
	 */
	private void radioButtonPressed() {
		// in response of an event on a radio button
		// enable "continue" button
		
		if ( fContinueBtn != null && !fContinueBtn.isDisposed() ) {
			fContinueBtn.setEnabled(true);
			fChosenRadioButton = true;
		}
	}
	
	// -------------------------------------------------------------------------
	//
	// Implementation Methods
	//
	// -------------------------------------------------------------------------
	
	// nothing to update on this page

	@Override
	void updateFormStatus() {
	}			
	
	@Override
	void notifyTurnedOn() {
		// Once the user has chosen, coming back to this page must not override that choice.
		if ( fChosenRadioButton ) {
			return;
		}
		final String oldName = getStartupWizardPart().getOldName();
		final String oldSerial = getStartupWizardPart().getOldSerial();
		// if oldName and oldSerial are both set
		// and no activation file exists for the serial,
		// preselect fFullLicenseBtn
		if ( ! ( StringUtils.isBlank(oldName) || StringUtils.isBlank(oldSerial) ) ) {
			// The serial is appended directly to the base activation file name with no separator,
			// so each serial maps to its own file path.
			final String activationFileName = Configuration.getActivationFileName() + oldSerial;
			// isFile is false both for a missing path and for a directory. Only then is the full
			// license preselected; an existing activation file for this serial leaves the choice
			// to the user.
			if ( ! new File(activationFileName).isFile() ) {
				fFullLicenseBtn.setSelection(true);
				// setSelection fires no selection event, so radioButtonPressed is called directly
				// to enable Continue and record the choice.
				radioButtonPressed();
			}
		}
	}
}
