/*
 * Runs the update flow in two steps. searchForUpdates reads the site URL from the product, builds
 * a request over that one site with a BackLevelFilter, and runs it under a cancellable progress
 * dialog. It returns the request and the found features together as an UpdateInfo.
 * runInstallWizard takes that UpdateInfo, asks the user to accept that the update resets license
 * activation, then opens the install wizard with one install operation per found feature.
 */
package com.cyderex.ide.ui.update;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.internal.ui.wizards.InstallWizard2;
import org.eclipse.update.internal.ui.wizards.ResizableInstallWizardDialog;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.OperationsManager;
import org.eclipse.update.search.BackLevelFilter;
import org.eclipse.update.search.IUpdateSearchCategory;
import org.eclipse.update.search.UpdateSearchRequest;
import org.eclipse.update.search.UpdateSearchScope;

@SuppressWarnings("restriction")
public class UpdateHelper {

	/**
	 * Private constructor, so the class offers only static helpers.
	 */
	private UpdateHelper() {
	}

	private static URL getUpdateURL() throws MalformedURLException,
			UnsupportedEncodingException {
		// The site location comes from the running product's updateUrl property rather than from
		// code.
		String url = Platform.getProduct().getProperty("updateUrl");
		return new URL(url);
	}

	private static UpdateSearchRequest createUpdateSearchRequest(URL url) {
		IUpdateSearchCategory searchCategory = new BasicUpdateSearchCategory(
				"update");
		UpdateSearchScope searchScope = new UpdateSearchScope();
		searchScope.addSearchSite("CydeRex "
				+ WRUIStartupPlugin.EDITION_ID.label + " Update Site", url,
				null);
		UpdateSearchRequest searchRequest = new UpdateSearchRequest(
				searchCategory, searchScope);

		searchRequest.addFilter(new BackLevelFilter());

		return searchRequest;
	}

	// the search for features happens here
	private static IFeature[] searchForUpdates(
			UpdateSearchRequest updateSearchRequest)
			throws InvocationTargetException, InterruptedException {

		BasicUpdateSearchResultCollector resultCollector = new BasicUpdateSearchResultCollector();

		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(
				Workbenches.getActiveShell());

		// With fork set to true the search runs on a worker thread, and with cancelable set to
		// true the user can stop it. The call blocks until the search finishes, so the collector
		// is complete when it is read below.
		progressDialog.run(true, true, new SearchRunnable(updateSearchRequest,
				resultCollector));

		return resultCollector.getFeatures();

	}

	// asks for confirmation, then runs the install wizard for the found features
	public static void runInstallWizard(UpdateInfo updateInfo, Shell shell) {
		MessageDialog dialog = new MessageDialog(shell,
				"Activation Reset",
				null,
				"Updating CydeRex will reset your license activation, therefore\nat the next restart you will be asked to activate it again.\n\nContinue?",
				MessageDialog.WARNING,
				new String[] { IDialogConstants.YES_LABEL,
						IDialogConstants.NO_LABEL }, 0);
		// Index 0 is Yes; any other result aborts before any install operation is built.
		if (dialog.open() != 0) {
			return;
		}

		UpdateSearchRequest updateSearchRequest = updateInfo.updateSearchRequest;
		IFeature[] features = updateInfo.features;

		IInstallFeatureOperation installOperations[] = new IInstallFeatureOperation[features.length];

		for (int i = 0; i < features.length; i++) {
			installOperations[i] = OperationsManager.getOperationFactory()
					.createInstallOperation(
							null,
							features[i],
							null,
							null,
							null);
		}

		InstallWizard2 wizard = new InstallWizard2(updateSearchRequest,
				installOperations, true);
		WizardDialog dialog1 = new ResizableInstallWizardDialog(Workbenches.getActiveShell(),
				wizard, "Updates");
		// create() builds the dialog's shell and the wizard pages before open() shows them.
		dialog1.create();
		dialog1.open();
	}




	/**
	 * An empty search is reported through UpdateInfo.empty rather than thrown, and a malformed
	 * updateUrl surfaces as MalformedURLException.
	 */
	public static UpdateInfo searchForUpdates()
			throws MalformedURLException, UnsupportedEncodingException,
			InvocationTargetException, InterruptedException {
		URL updateSiteURL = getUpdateURL();
		UpdateSearchRequest updateSearchRequest = createUpdateSearchRequest(updateSiteURL);
		IFeature[] features = searchForUpdates(updateSearchRequest);
		return new UpdateInfo(updateSearchRequest, features);
	}

	/**
	 * Immutable search result that carries the request runInstallWizard passes to the install
	 * wizard, along with the found features.
	 */
	public static class UpdateInfo {

		public final UpdateSearchRequest updateSearchRequest;

		public final IFeature[] features;

		public final boolean empty;

		UpdateInfo(UpdateSearchRequest updateSearchRequest, IFeature[] features) {
			super();
			this.updateSearchRequest = updateSearchRequest;
			this.features = features;
			// A null array and a zero-length array both count as empty, so callers can check this
			// one flag.
			this.empty = features == null || features.length == 0;
		}

	}
}
