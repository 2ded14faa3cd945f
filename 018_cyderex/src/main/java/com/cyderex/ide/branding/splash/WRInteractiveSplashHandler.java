/*
 * Drives a splash screen that can hold startup for license activation. init lays out a build-info
 * strip, a stacked panel with the startup wizard and a registration info card, and the progress
 * monitor, then spins the SWT event loop until the wizard part's can-load-plugins flag turns true.
 * The flag is set at once when no interactive step is needed. Otherwise the wizard's OK and cancel
 * callbacks reach handleButtonOKWidgetSelected and handleButtonCancelWidgetSelected, which apply
 * or restore credentials, restart the engine and set it. Afterwards the remaining license days are
 * computed and the info card is shown, and failures throughout are logged rather than propagated.
 */
package com.cyderex.ide.branding.splash;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.WRSplashHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.dialogs.AbstractStartupWizardCommunityEndingPagePart;
import com.cyderex.commons.startup.commons.dialogs.AbstractStartupWizardEndingPagePart;
import com.cyderex.commons.startup.commons.dialogs.AbstractStartupWizardProfessionalEndingPagePart;
import com.cyderex.commons.startup.commons.dialogs.StackLayoutHelper;
import com.cyderex.commons.startup.commons.dialogs.StartupWizardAutoReactivePagePart;
import com.cyderex.commons.startup.commons.dialogs.StartupWizardPart;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.splash.BasicSplashHandler;

public class WRInteractiveSplashHandler extends BasicSplashHandler {

	/**
	 * Modal error dialog saying there is no Internet connection, with a link that opens the proxy
	 * configuration dialog; only an OK button is offered.
	 */
	private static class MissingConnectionDialog extends IconAndMessageDialog {
		private final String title;
		private HyperlinkAdapter hyperlinkAdapter;

		public static final boolean showDialog(Shell shell) {
			// One-element array so the anonymous listener can write the result back; it stays
			// false unless the proxy dialog reports success.
			final boolean res[] = new boolean[1];
			final MissingConnectionDialog dialog = new MissingConnectionDialog(
					shell, "Connection Problem");
			dialog
					.setHyperlinkAdapter(new HyperlinkAdapter() {
						/*
						 * (non-Javadoc)
						 * 
						 * @see org.eclipse.ui.forms.events.HyperlinkAdapter#linkActivated(org.eclipse.ui.forms.events.HyperlinkEvent)
						 */
						public void linkActivated(HyperlinkEvent e) {
							try {
								res[0] = WRSplashHelper
										.showConfigureProxyDialog(((Control) e.widget)
												.getShell());
								if (res[0]) {
									// Closes this dialog as if OK was pressed once the proxy is
									// configured, so open() below returns and true is reported.
									dialog.okPressed();
								}
							} catch (Throwable ex) {
								WRUIStartupPlugin
										.logException(
												ex,
												"com.cyderex.commons.startup");
							}
						}

					});
			// Dialog blocks on open by default, so res[0] is read only after the dialog has
			// closed.
			dialog.open();
			return res[0];
		}

		private MissingConnectionDialog(Shell parentShell, String title) {
			super(parentShell);
			this.title = title;
			
			// Adds resizing to the inherited shell style.
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}

		/**
		 * Must be called before open(), because createMessageArea reads the adapter when the
		 * dialog contents are built.
		 */
		public void setHyperlinkAdapter(HyperlinkAdapter hyperlinkAdapter) {
			this.hyperlinkAdapter = hyperlinkAdapter;
		}

        /**
         * Configures the dialog's shell by setting the shell's text.
         * 
         * @param shell the top level window shell
         */
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(title);
		}

		protected void createButtonsForButtonBar(Composite parent) {
			// create only the OK button
			createButton(parent, IDialogConstants.OK_ID,
					IDialogConstants.OK_LABEL, true);
		}

		/**
		 * Puts the message area straight into the parent instead of building a separate dialog
		 * area composite.
		 */
		protected Control createDialogArea(Composite parent) {
			// create message area
			createMessageArea(parent);
			return parent;
		}

		/**
		 * Creates the dialog's message area for the connection problem dialog (overridden from super class).
		 * 
		 * @param composite
		 *            the parent composite
		 * @return the message area
		 */
		protected Control createMessageArea(Composite composite) {
			// create composite
			composite = (Composite) super.createMessageArea(composite);

			// create main composite to hold the message and the link
			Composite mainComposite = new Composite(composite, SWT.NONE);
			// The inherited call has already placed the error icon in the parent; this composite
			// sits beside it and copies the parent font so the labels and link match the dialog
			// text.
			mainComposite.setFont(mainComposite.getParent().getFont());
			
			// layout of main composite
			GridLayout gl = new GridLayout(2, false);
			gl.horizontalSpacing = 0;
			gl.verticalSpacing = 5;
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			
			// Two columns: the first label spans both, and the second row pairs the lead-in text
			// with the link so they read as one sentence.
			mainComposite.setLayout(gl);
			
			GridData gd = null;
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			// 300 dialog units are converted to pixels from the dialog font metrics, so the width
			// scales with font size.
			gd.widthHint = convertHorizontalDLUsToPixels(300);
			mainComposite.setLayoutData(gd);

			Label messageLabel = new Label(mainComposite, getMessageLabelStyle());
			messageLabel.setText("Unable to connect to Internet.");
			gd = new GridData(SWT.FILL, SWT.CENTER, false, true, 2, 1);
			messageLabel.setLayoutData(gd);

			
			Label hyperlinkLabel = new Label(mainComposite, getMessageLabelStyle());
			hyperlinkLabel.setText("Please check your connection or ");
			gd = new GridData(SWT.FILL, SWT.CENTER, false, true);
			hyperlinkLabel.setLayoutData(gd);
			
			// Used only to borrow the forms toolkit's active hyperlink color for the link text.
			HyperlinkSettings linkSettings = new HyperlinkSettings(mainComposite.getDisplay());
			Color activeForeground = linkSettings.getActiveForeground();

			ImageHyperlink hLink = new ImageHyperlink(mainComposite, SWT.NONE);
			GridData hLinkGridData = new GridData(SWT.FILL, SWT.CENTER, false, true);
			hLink.setLayoutData(hLinkGridData);
			hLink.setFont(hLink.getParent().getFont());
			hLink.setUnderlined(true);
			hLink.setForeground(activeForeground);
			hLink.setText("Configure your Proxy Settings");
			// Activating the link runs the adapter given to setHyperlinkAdapter.
			hLink.addHyperlinkListener(hyperlinkAdapter);

			return composite;
		}
		
		/**
		 * Supplies the standard error icon that the inherited message area shows.
		 */
		protected Image getImage() {
	        return getErrorImage();
	    }
		
	}
	
	/**
	 * Bridges wizard callbacks to this handler; each catches Throwable and logs it, so a failing
	 * OK or cancel leaves the wizard open instead of breaking the splash event loop.
	 */
	private final StartupWizardPart fStartupWizardPart = new StartupWizardPart() {
		public void tryToActive(
				AbstractStartupWizardEndingPagePart startupWizardEndingPagePart) {
			try {
				handleButtonOKWidgetSelected(startupWizardEndingPagePart);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e,
						"com.cyderex.commons.startup");
			}
		}

		public void cancel() {
			try {
				handleButtonCancelWidgetSelected();
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e,
						"com.cyderex.commons.startup");
			}
		}
	};
	private StackLayoutHelper stackLayoutHelper;
	private Rectangle messageRect;
	/**
	 * True only when the edition uses the interactive splash and no configuration exists even
	 * after one engine restart; both button handlers do nothing while it is false.
	 */
	private boolean isInteractive;

	/**
	 * Whole days until license expiry, set in init after the wizard finishes. It stays null if
	 * there is no configuration or no expiry date, and is passed as-is to the registration info
	 * painter.
	 */
	private Integer daysLeft;
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.splash.AbstractSplashHandler#setMessageRect(org.eclipse.swt.graphics.Rectangle)
	 */
	protected void setMessageRect(Rectangle messageRect) {
		super.setMessageRect(messageRect);
		// Kept because the build-info painter positions its text relative to the message
		// rectangle's x.
		this.messageRect = messageRect;
	}
	
	public void init(Shell splash) {
        try {
            super.init(splash);
            
            WRSplashHelper.checkDev();
            
            isInteractive = false;
            if (WRUIStartupPlugin.EDITION_ID.useInteractiveSplash) {
                // A missing configuration triggers one restart; if there is still none afterwards,
                // the wizard must run.
                if(Engine.getCurrentConfiguration() == null) {
                    Engine.restart();
                }
                isInteractive = (Engine.getCurrentConfiguration() == null);
            }
            
            // Non-interactive startup sets the flag now, so the event loop below never runs;
            // interactive startup leaves it false until OK or cancel succeeds.
            fStartupWizardPart.setCanLoadPlugins(!isInteractive);        
            
            // Configure the visual state of the splash screen
            setProgressRect(ProductUtils.getProgressRectangle());
            
            // Must come before createUI, whose paint listener reads messageRect.x.
            setMessageRect(ProductUtils.getMessageRectangle());
            
            setForeground(StartupWizardPart.SHELL_COLOR
                    .getRGB());
    
            // Children inherit the splash background, so the panels do not paint their own.
            splash.setBackgroundMode(SWT.INHERIT_DEFAULT);
            
            // Zero spacing and margins stack the build info strip, the wizard panel and the
            // progress area flush down the splash in one column.
            GridLayout splashGridLayout = new GridLayout();
            splashGridLayout.verticalSpacing = 0;
            splashGridLayout.horizontalSpacing = 0;
            splashGridLayout.marginHeight = 0;
            splashGridLayout.marginWidth = 0;
            splash.setLayout(splashGridLayout);
            
            createUI();

            splash.layout(true);
            
            // Briefly show and dispose an empty child shell of the splash
            if("".equals("")) {
                Shell tempShell = new Shell(getSplash());
                tempShell.setLocation(0, 0);
                tempShell.setSize(0, 0);
                tempShell.setVisible(true);        
                tempShell.dispose();
            }
            
            // Keep the event loop running until the wizard allows plug-ins to load
            boolean canLoadPluginsOld = fStartupWizardPart.canLoadPlugins();
            // This nested loop keeps the splash responsive while the wizard runs; sleep() waits
            // for the next event when none is queued.
            while (!fStartupWizardPart.canLoadPlugins()) {
                if (!splash.getDisplay().readAndDispatch()) {
                    splash.getDisplay().sleep();
                }
            }
            // After the loop the flag is always true, so activatedNow is true whenever the wizard
            // was shown, whether OK or cancel ended it.
            boolean activatedNow = fStartupWizardPart.canLoadPlugins() && !canLoadPluginsOld;
            if (activatedNow) {
                // Refreshes the stored name and serial so the info card paints the credentials now
                // in effect.
                fStartupWizardPart.readCurrentNameAndSerial();
            }
            
            
            if (fStartupWizardPart.canLoadPlugins()) {
                Configuration configuration = Engine.getCurrentConfiguration();
                
                Date expDate = (configuration != null) ? configuration.getExpirationDate() : null;
                if (expDate != null) {
                    
                    // 1000*60*60*24 is 86,400,000 and fits in an int. Division truncates toward
                    // zero: expiry 36 hours ahead gives 1, 12 hours past gives 0, and 30 hours
                    // past gives -1.
                    long deltaDays = (expDate.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);
                    
                    daysLeft = (int) deltaDays;
                    
                }
            
            }
            
            // Shows card 1, the registration info panel, replacing the wizard if it was visible.
            stackLayoutHelper.turnCard(1);
                
            if (activatedNow) {
                // Holds the info card on screen for 1.2 seconds after the wizard, blocking the UI
                // thread meanwhile.
                Thread.sleep(1200);
            }
        } catch (Throwable e) {
            // Any failure is only logged, so init returns and startup goes on without waiting
            // further.
            WRUIStartupPlugin.logException(e,
                    "com.cyderex.commons.startup");
        }
	}

	/**
	 * Builds the splash children in grid order: a 90-pixel build info strip, a 245-pixel panel
	 * holding the stacked wizard and info cards, then the progress monitor's parent.
	 */
	private void createUI() {
		
        Composite buildInfoPanel = new Composite(getSplash(), SWT.NONE);
        buildInfoPanel.setFont(buildInfoPanel.getParent().getFont());
        
        GridData buildInfoPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        buildInfoPanelGridData.heightHint = 90;
        
        buildInfoPanel.setLayoutData(buildInfoPanelGridData);
	        
		final String editionLabel = WRUIStartupPlugin.EDITION_ID.label;
		final String version = ProductUtils.getVersion();
		// For edition label X, version 1.0 and build id 42 the property below becomes "X,1.0,42";
		// a missing mapping appears as the text null.
		final String buildId = ProductUtils.getBuildId();
		
		// Expose edition, version and build id as a system property
		System.setProperty("WR_BUILD_IDENTIFIER", editionLabel + "," + version + "," + buildId);

        buildInfoPanel.addPaintListener(new PaintListener() {

            public void paintControl(PaintEvent e) {
                
                // With the fallback message rectangle x of 10, the text starts at x 340.
                int x = messageRect.x + 330;
                GC gc = e.gc;
                
                // Draw version info
                Font oldFont = gc.getFont();
                gc.setFont(WRSplashHelper.SPLASH_FONT);
                
                // The edition and version lines are drawn twice: first in the shadow color one
                // pixel right and down, then in the main color on top, giving a drop shadow.
                gc.setForeground(WRSplashHelper.SHADOW_COLOR);
                gc.drawText(editionLabel, x + 1, 16, true);
                gc.drawText(version, x + 1, 43, true);
                
                gc.setForeground(StartupWizardPart.SHELL_COLOR);
                gc.drawText(editionLabel, x, 15, true);
                gc.drawText(version, x, 42, true);
                // Restores the font so the build id line uses the original font rather than the
                // splash font.
                gc.setFont(oldFont);
                
                gc.setForeground(StartupWizardPart.SHELL_COLOR);
                gc.drawText("Build id: " + buildId, x, 72, true);
                
            }
            
        });
	    
        Composite panel = new Composite(getSplash(), SWT.NONE);
        GridData panelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        panelGridData.heightHint = 245;
        panel.setLayoutData(panelGridData);
        
        panel.setFont(panel.getParent().getFont());
        
        GridLayout loginPanelGridLayout = new GridLayout();
        loginPanelGridLayout.verticalSpacing = 5;
        loginPanelGridLayout.horizontalSpacing = 5;
        loginPanelGridLayout.marginWidth = 10;
        loginPanelGridLayout.marginHeight = 0;
        loginPanelGridLayout.marginTop = 10;
        loginPanelGridLayout.marginBottom = 1;
        panel.setLayout(loginPanelGridLayout);
        
        if("".equals("2")) {
        	MFDebugHelper.printOutRemove();
            panel.addPaintListener(new PaintListener() {

                public void paintControl(PaintEvent e) {
                    e.gc.setForeground(StartupWizardPart.SHELL_COLOR);
                    e.gc.drawRectangle(new Rectangle(e.x, e.y, e.width - 1, e.height - 1));
                }
            });
        }
        
        Composite contentPanel = new Composite(panel, SWT.NONE);
        contentPanel.setFont(contentPanel.getParent().getFont());
        GridData contentPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        contentPanel.setLayoutData(contentPanelGridData);
        
        // Card order matters: init and the step selection below turn card 0 for the wizard and
        // card 1 for the info panel.
        Composite[] cards = new Composite[2];
        cards[0] = fStartupWizardPart.createControl(contentPanel);
        cards[1] = createInfoPanel(contentPanel);
        
        stackLayoutHelper = new StackLayoutHelper(cards);

        if (isInteractive) {
            StartupWizardPart.StepId stepId = null;
            // Without the activation wizard, a saved name and serial that are both non-empty lead
            // to AUTO_REACTIVE, otherwise NP; with it, NPS is always chosen.
            if (!WRUIStartupPlugin.EDITION_ID.useActivationWizard) {
                String user = null;
                String serial = null;
                
                try {
                    user = fStartupWizardPart.getOldName();
                    serial = fStartupWizardPart.getOldSerial();
                } catch (Throwable e) {
                    /*
                     * Se c'è un errore visualizzo come se fosse il caso senza
                     * credenziali.
                     */
                }
                // A failure while reading the saved values leaves them null, and defaultString
                // turns null into an empty string, so the case is treated as having no
                // credentials.
                user = StringUtils.defaultString(user);
                serial = StringUtils.defaultString(serial);
                
                if (!StringUtils.isEmpty(user) && !StringUtils.isEmpty(serial)) {
                    stepId = StartupWizardPart.StepId.AUTO_REACTIVE;
                } else {
                    stepId = StartupWizardPart.StepId.NP;
                }
            } else {
                stepId = StartupWizardPart.StepId.NPS;
            }

            if (stepId != null) {
                // Shows the wizard card and moves the wizard to the chosen step.
                stackLayoutHelper.turnCard(0);
                fStartupWizardPart.turn(stepId);
            } else {
                stackLayoutHelper.turnCard(1);
            }
        }

        // Assumes the inherited bundle progress monitor is a ProgressMonitorPart, and clears its
        // background image.
        ProgressMonitorPart progressMonitorPart = (ProgressMonitorPart)getBundleProgressMonitor();
		progressMonitorPart.setBackgroundImage(null);
		Composite progressMonitorPartParent = progressMonitorPart.getParent();
		
		GridData progressMonitorGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);

		// Grid data on the progress part's parent makes it fill the width of the splash's last
		// grid row.
		progressMonitorPartParent.setLayoutData(progressMonitorGridData);
	}

	/**
	 * Card 1 fills the content panel and paints the saved credentials and daysLeft on each
	 * repaint, so values set later in init appear when it is redrawn.
	 */
	private Composite createInfoPanel(Composite formContentPanel) {
		Composite infoPanel = new Composite(formContentPanel, SWT.NONE);
		infoPanel.setFont(infoPanel.getParent().getFont());
		
		GridData infoPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		
		infoPanel.setLayoutData(infoPanelGridData);
		
        GridLayout infoPanelGridLayout = new GridLayout();
        infoPanelGridLayout.verticalSpacing = 0;
        infoPanelGridLayout.horizontalSpacing = 0;
        infoPanelGridLayout.marginHeight = 0;
        infoPanelGridLayout.marginWidth = 0;
        infoPanel.setLayout(infoPanelGridLayout);

        infoPanel.addPaintListener(new PaintListener() {
            
            public void paintControl(PaintEvent e) {
                StartupWizardPart.paintRegistrationInfo(e, fStartupWizardPart.getOldCredentialsInfo(), daysLeft);
			}

        });
        
        return infoPanel;
	}

	/**
	 * Runs when the wizard finishes. It records the usage statistics choice, takes credentials
	 * from the ending page according to its type, applies them and restarts the engine; only a
	 * restart result of OK sets the flag that ends init's event loop.
	 */
	private void handleButtonOKWidgetSelected(
			AbstractStartupWizardEndingPagePart startupWizardEndingPagePart) {

		if (!isInteractive)
			return;

		// Closes any other open shells before credentials are applied and the engine restarts.
		forceOtherShellsClosed();

		try {
			if (startupWizardEndingPagePart != null) {
				boolean usageStatistics = startupWizardEndingPagePart
						.isCollectUsageStatistics();
				UsageStatisticsManager
						.setUsageStatistics(usageStatistics ? UsageStatisticsManager.UsageStatisticsState.ENABLED
								: UsageStatisticsManager.UsageStatisticsState.DISABLED);
			}

			// 016's wizard pages give name, password and serial together: the community page asks the
			// server for the serial from name and password (showing the connection dialog itself)
			CredentialsInfo credentialsInfo;
			// A null page reuses the saved credentials.
			if (startupWizardEndingPagePart == null) {
				credentialsInfo = fStartupWizardPart.getOldCredentialsInfo();
			} else if (startupWizardEndingPagePart instanceof AbstractStartupWizardCommunityEndingPagePart) {
				credentialsInfo = ((AbstractStartupWizardCommunityEndingPagePart) startupWizardEndingPagePart)
						.computeCredentialsInfo(getSplash());
				// A null result means the community page could not obtain credentials; returning
				// keeps the wizard open.
				if (credentialsInfo == null) {
					return;
				}
			} else if (startupWizardEndingPagePart instanceof AbstractStartupWizardProfessionalEndingPagePart) {
				credentialsInfo = ((AbstractStartupWizardProfessionalEndingPagePart) startupWizardEndingPagePart)
						.getCredentialsInfo();
			} else if (startupWizardEndingPagePart instanceof StartupWizardAutoReactivePagePart) {
				StartupWizardAutoReactivePagePart pagePart = (StartupWizardAutoReactivePagePart) startupWizardEndingPagePart;
				credentialsInfo = pagePart.getCredentialsInfo();
			} else {
				// Any other page type throws; the exception is caught and logged below, leaving
				// the wizard waiting.
				throw new RuntimeException("Unknown page part "
						+ startupWizardEndingPagePart);
			}

			final String errorMsg;
			// A non-null result is an error message: the previous name and serial are put back and
			// the user stays in the wizard.
			if ((errorMsg = SerialTypeHelper
					.setCredentials(credentialsInfo)) != null) {
				restoreOldNameAndSerial();
				MessageDialog.openError(getSplash(), "Error", errorMsg);
				return;
			}
		
			// Makes sure a configuration exists before the restart that uses the splash as parent
			// shell.
			if(Engine.getCurrentConfiguration() == null) {
				Engine.restart();
			}
			
			boolean done = Engine.restart(getSplash()) == Engine.RestartResult.OK;

            // Any other restart result leaves the flag false and the wizard open for another try.
            if (done) {
				fStartupWizardPart.setCanLoadPlugins(true);
			}
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e,
					"com.cyderex.commons.startup");
		}

	}

	/**
	 * Cancel puts back the saved name and serial and unlocks plug-in loading, so startup goes on
	 * with the previous credentials.
	 */
	private void handleButtonCancelWidgetSelected() {
		if (!isInteractive)
			return;
		forceOtherShellsClosed();
		try {
			restoreOldNameAndSerial();
			fStartupWizardPart.setCanLoadPlugins(true);
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e,
					"com.cyderex.commons.startup");
		}
	}

	/**
	 * Closes and disposes every shell on the display except the splash; a failure on one shell is
	 * logged and the remaining shells are still handled.
	 */
	private void forceOtherShellsClosed() {
		try {
			final Shell myShell = getSplash();
			final Display display = myShell.getDisplay();
			final Shell[] shells = display.getShells();
			if (shells == null)
				return;
			for (Shell shell : shells) {
				if (shell != myShell) {
					try {
						shell.close();
						shell.dispose();
					} catch (Throwable e) {
						WRUIStartupPlugin
								.logException(
										e,
										"com.cyderex.commons.startup");
					}
				}
			}
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e,
					"com.cyderex.commons.startup");
		}
	}

	/**
	 * Writes the name and serial the wizard part reported as its old values back through
	 * SerialTypeHelper.
	 */
	private void restoreOldNameAndSerial() {
		SerialTypeHelper.setNameAndSerial(fStartupWizardPart.getOldName(),
				fStartupWizardPart.getOldSerial());
	}

}
