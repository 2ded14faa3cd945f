/*
 * Builds the platform activation wizards. createProtectionWizard returns the single-page online
 * license wizard when the edition flag useActivationWizard is false, and otherwise a selection
 * wizard whose three nodes lead to the automatic, manual and local-server wizards. Each of those
 * three wizards adds a settings page and then an ApprovalLicenseWizardPage, giving the approval
 * page a provider that asks the first page for its server handler on each call, because that page
 * installs a new handler whenever it becomes visible. Finishing delegates to the approval page's
 * activate, with true only in the manual wizard.
 */
package com.cyderex.commons.startup.internal.wizards;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.commons.startup.commons.wizards.SelectionWizard;
import com.cyderex.commons.startup.commons.wizards.SelectionWizardPage;
import com.cyderex.commons.startup.internal.server.IServerHandler;
import com.cyderex.commons.startup.internal.server.WR8CRMServerHandler;
import com.cyderex.commons.startup.internal.server.WR8CRMServerResponse;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

public final class WizardFactory {

	/**
	 * title of wizards used for product activation
	 */
	final static String ACTIVATION_WIZARD_TITLE = "Platform Activation";

	private WizardFactory() {
		// Utility class
	}

	public static final class AutomaticOfflineWizard extends AbstractSelectionWizard {

		/**
		 * Set in addPages; the null check in performFinish covers a finish request before pages
		 * were added.
		 */
		private ApprovalLicenseWizardPage approvalLicenseWizardPage;

		public AutomaticOfflineWizard() {
			setWindowTitle(ACTIVATION_WIZARD_TITLE);
			// Asks the wizard container for a progress monitor; the manual wizard below does not
			// ask for one.
			setNeedsProgressMonitor(true);
		}

		@Override
		public void addPages() {
			final Map<String,Object> wizardContext = getWizardContext();

			final AbstractActivationWizardPage page = new WR8CRMServerSettingsWizardPage(
					"Proxy Configuration",
					"Modify the following proxy configuration.", wizardContext);

			final ApprovalLicenseWizardPage.IMasterServerHandlerProvider masterServerHandlerProvider = new ApprovalLicenseWizardPage.IMasterServerHandlerProvider() {
				@Override
				public IServerHandler<?,?> getMasterServerHandler() {
					// Read at call time rather than captured in addPages, since the settings page
					// replaces its handler each time it is shown; the provider returns the handler
					// from the latest showing.
					return page.getServerHandler();
				}
			};
			addPage(page);
			approvalLicenseWizardPage = new ApprovalLicenseWizardPage(getWizardContext(), masterServerHandlerProvider);
			addPage(approvalLicenseWizardPage);
		}

		@Override
		public boolean performFinish() {
			// Passes false to activate; only the manual wizard passes true.
			if (approvalLicenseWizardPage != null && approvalLicenseWizardPage.activate(false)) {
				return true;
			}
			return false;
		}
	}

   public static final class ManualOfflineWizard extends AbstractSelectionWizard {

      private ApprovalLicenseWizardPage approvalLicenseWizardPage;

      public ManualOfflineWizard() {
         setWindowTitle(ACTIVATION_WIZARD_TITLE);
      }

      @Override
      public void addPages() {
         final Map<String, Object> wizardContext = getWizardContext();

         // The manual page generates the request code when shown and writes the activation file on
         // Next, before the approval page is reached.
         final AbstractActivationWizardPage page = new WR8CRMServerManualActivationWizardPage(
               "Offline Activation",
               "Copy and paste Request and Activation Codes.", wizardContext);

         final ApprovalLicenseWizardPage.IMasterServerHandlerProvider masterServerHandlerProvider = new ApprovalLicenseWizardPage.IMasterServerHandlerProvider() {
            @Override
            public IServerHandler<?, ?> getMasterServerHandler() {
               return page.getServerHandler();
            }
         };
         addPage(page);
         approvalLicenseWizardPage = new ApprovalLicenseWizardPage(
               getWizardContext(), masterServerHandlerProvider);
         addPage(approvalLicenseWizardPage);
      }

      @Override
      public boolean performFinish() {
         // This is the one wizard that passes true to activate.
         if (approvalLicenseWizardPage != null
               && approvalLicenseWizardPage.activate(true)) {
            return true;
         }
         return false;
      }
   }
   
	public static final class LocalLicenseServerWizard extends AbstractSelectionWizard {

		private ApprovalLicenseWizardPage approvalLicenseWizardPage;

		public LocalLicenseServerWizard() {
			setWindowTitle(ACTIVATION_WIZARD_TITLE);
			setNeedsProgressMonitor(true);
		}

		@Override
		public void addPages() {
			final Map<String, Object> wizardContext = getWizardContext();

			final AbstractActivationWizardPage page = new WR8LocalLicenseServerSettingsWizardPage(
					"License Server Configuration",
					"Modify the following server configuration", wizardContext);

			final ApprovalLicenseWizardPage.IMasterServerHandlerProvider masterServerHandlerProvider = new ApprovalLicenseWizardPage.IMasterServerHandlerProvider() {
				@Override
				public IServerHandler<?,?> getMasterServerHandler() {
					return page.getServerHandler();
				}
			};
			addPage(page);
			approvalLicenseWizardPage = new ApprovalLicenseWizardPage(getWizardContext(), masterServerHandlerProvider);
			addPage(approvalLicenseWizardPage);
		}

		@Override
		public boolean performFinish() {
			if (approvalLicenseWizardPage != null && approvalLicenseWizardPage.activate(false)) {
				return true;
			}
			return false;
		}
	}


	/**
	 * 
	 * This wizard uses the online connection settings
	 * 
	 */
	public static final class OnlineServerLicenseWizard extends AbstractSelectionWizard {

		private ApprovalLicenseWizardPage approvalLicenseWizardPage;

		/**
		 * Built once per wizard instance and shared by the provider and retrieveLicenseType, so
		 * both talk through the same handler; no settings page exists here to replace it.
		 */
		final WR8CRMServerHandler masterServerHandler = WR8CRMServerHandler.build();

		/**
		 * Private, so instances are made from within WizardFactory, here through
		 * createProtectionWizard.
		 */
		private OnlineServerLicenseWizard() {
			setWindowTitle(ACTIVATION_WIZARD_TITLE);
			setNeedsProgressMonitor(true);
		}

		@Override
		public void addPages() {
		
			final ApprovalLicenseWizardPage.IMasterServerHandlerProvider masterServerHandlerProvider = new ApprovalLicenseWizardPage.IMasterServerHandlerProvider() {

				@Override
				public IServerHandler<?, ?> getMasterServerHandler() {
					return masterServerHandler;
				}

			};
			// The approval page is the only page, so the provider returns the handler built at
			// construction.
			approvalLicenseWizardPage = new ApprovalLicenseWizardPage(getWizardContext(), masterServerHandlerProvider);
			addPage(approvalLicenseWizardPage);
		}

		@Override
		public boolean performFinish() {
			if (approvalLicenseWizardPage != null && approvalLicenseWizardPage.activate(false)) {
				return true;
			}
			return false;
		}
		
		public boolean retrieveLicenseType(Shell shell) {
			// Reads the Configuration stored under the "CONFIGURATION" key of the wizard context;
			// a missing entry gives null, which is passed straight to sendRequest.
			final Configuration conf = (Configuration) getWizardContext().get(
					"CONFIGURATION");
			WR8CRMServerResponse serverResponse = masterServerHandler.sendRequest(
						conf, new Object[] { WR8CRMServerHandler.Request.GetLicenseType });
			// A null response counts as failure just like one that is not ok; on failure the
			// response's error message, or an empty string when the response is null, is logged, a
			// warning dialog is shown on the active workbench shell, and false is returned.
			boolean ok = serverResponse != null && serverResponse.isOk();
			if (ok) {
				return true;
			}
			Logs.logError(new RuntimeException(Strings
							.nullToEmpty(serverResponse != null ? serverResponse
									.getErrorMessage() : null)),
					"Unable to perform activation", WRUIStartupPlugin
							.getDefault().getBundle());
			String errorMessage = WR8CRMServerHandler
					.getErrorConnectingMessage(serverResponse, true);
			MessageDialog.openWarning(Workbenches.getActiveShell(), "Warning", errorMessage);
			return false;
		}
	}

	public static final class SelectionModeWizard extends SelectionWizard {

		private SelectionModeWizard() {
			super(ACTIVATION_WIZARD_TITLE);
			// Node order sets the order of choices: automatic online, manual offline, then local
			// license server. Wizards are given as classes, not instances, and are not built here.
			final List<SelectionWizardPage.WizardNode> wizards = Lists.newArrayList();
			wizards.add(new SelectionWizardPage.WizardNode(
					AutomaticOfflineWizard.class,
					"Online Activation",
					"Automatic activation through the vendor.example online services."));
			wizards.add(new SelectionWizardPage.WizardNode(ManualOfflineWizard.class,
					"Offline Activation",
					"Manual activation through an activation code."));
			wizards.add(new SelectionWizardPage.WizardNode(LocalLicenseServerWizard.class,
					"License Server",
					"Automatic activation through a local license server."));
			init("Activation Options",
					"Choose an option below to activate the platform.", wizards,
					0, "ActivationOptionsWizard");
		}
	}

	public static final IWizard createProtectionWizard(
			final Configuration conf) {
		// The edition flag decides between going straight to the online license wizard and letting
		// the user pick an activation mode.
		if (!WRUIStartupPlugin.EDITION_ID.useActivationWizard) {
			return new OnlineServerLicenseWizard();
		}
		return new SelectionModeWizard();
	}
}
