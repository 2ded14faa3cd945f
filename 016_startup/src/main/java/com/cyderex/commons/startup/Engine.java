/*
 * Drives product activation for the IDE workbench and holds the single configuration the rest of
 * the program reads through getCurrentConfiguration. A restart first compares the IDE feature
 * version with the one stored in the version file; on a change it deletes the activation file and
 * resets the working mode. It then builds a fresh configuration and tries, in order, the last used
 * working mode with its pending activation file and, if a shell is available, a protection wizard.
 * Only a successful activation replaces currentConf and publishes its cloud service types, while
 * the new version is written back in every case. Debug output goes to standard error as
 * star-framed banners.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.commons.dialogs.SelectionWizardDialog;
import com.cyderex.commons.startup.commons.dialogs.SimpleWizardDialog;
import com.cyderex.commons.startup.commons.wizards.SelectionWizard;
import com.cyderex.commons.startup.internal.data.ActivationFileValidation;
import com.cyderex.commons.startup.internal.data.CredentialsFile;
import com.cyderex.commons.startup.internal.data.VersionFile;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;
import com.cyderex.commons.startup.internal.server.WR8CRMServerHandler;
import com.cyderex.commons.startup.internal.wizards.WizardFactory;
import com.cyderex.eclipse.cloud.core.CloudCore;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class Engine {

	/**
	 * Outcome of processConfiguration: EXIT_OK means activation finished in the stored working
	 * mode, EXIT_KO means stop and report failure, and GOON means fall through to the wizard.
	 */
	private static enum FlowState{
		EXIT_OK,
		EXIT_KO,
		GOON
	}
	
	/**
	 * Defines few statuses of a 'restart' request
	 */
	static public enum RestartResult{
		/**
		 * The 'restart' process ends successfully
		 */
		OK,
		/**
		 * The 'restart' procedure is not able to get a valid product configuration,
		 * so workbench should be closed
		 */
		NOT_AVAILABLE_CONFIGURATION
	}

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	public static final long A_DAY = 24L * 60L * 60L * 1000L;

	public static final DateFormat DF = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * Shared state for the whole class. Inside this class only doRestart assigns it, after a
	 * successful activation, and a failed restart leaves it unchanged.
	 */
	private static Configuration currentConf = null;
	
	/**
	 * 130 stars; this length sets the banner width that printOutCommand centres text in.
	 */
	private static final String STARS_LINE = StringUtils.repeat("*", 130);

	public static final long WORKSPACE_CRC;

	/*
	 * CRC of the workspace location combined with the current user name
	 * (the last byte is left out of the checksum)
	 */
	static {
		String wsPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		// Any failure from here on makes class initialisation fail, because the catch below
		// rethrows it as a RuntimeException.
		try {
			CRC32 crc = new CRC32();
			// getBytes uses the platform default charset, so the same path and user can give a
			// different checksum under another default encoding.
			byte[] bytes = (wsPath + '@' + StringUtils.defaultString(System.getProperty("user.name"))).getBytes();
			crc.update(bytes, 0, bytes.length - 1);
			WORKSPACE_CRC = crc.getValue();
		} catch (Throwable e) {
			throw new RuntimeException("Cannot compute CRC of workspace " + wsPath, e);
		}
	}

	
	/**
	 * Print out the given command line
	 * @param msg
	 */
	public static final void printOutCommand(String msg, boolean drawExtraLines){
		int len=STARS_LINE.length();
		if(drawExtraLines)
			System.err.println(STARS_LINE);
		// The split merges adjacent newlines, so blank lines vanish; a null message yields null,
		// which the loop condition guards against.
		String[] commands = StringUtils.split(msg, "\n");
		for(int j=0; commands!=null && j<commands.length;j++){
			String command = commands[j];
			command = StringUtils.defaultIfEmpty(command, "").trim();
			System.err.print("*");
			// Left padding centres the text between the two border stars: for "START WORKING" (13
			// chars) it is (128 - 13) / 2 = 57 spaces.
			int lenP = ((len-2) - command.length())/2;
			for(int i=0;i<lenP;i++)
				System.err.print(" ");
			System.err.print(command);
			// Right padding fills the rest of the 130 columns: 130 - (1 + 57 + 13) - 1 = 58, so 1
			// + 57 + 13 + 58 + 1 = 130. Text longer than 128 chars makes both paddings negative,
			// so no spaces are printed and the line runs past the frame.
			int lenK = (((len - (1+lenP+command.length()))-1));
			for(int i=0;i<lenK;i++)
				System.err.print(" ");
			System.err.println("*");
		}
		if(drawExtraLines)
			System.err.println(STARS_LINE);

	}
	
	/**
	 * Start working with the given configuration
	 * @param conf
	 * @param serverHandler
	 */
	public static final void startWorking(Configuration conf, WR8CRMServerHandler serverHandler) {
		// The ping thread is unsuspended only for working modes that require a ping. The handler's
		// properties are refreshed before the ping thread is started with this configuration.
		conf.setStarted(true);
		if( PropertyHelper.INSTANCE.getWorkingMode().pingRequired ){
			conf.setPingThreadSuspended(false);
		}
		serverHandler.updateProperties();
		serverHandler.startPingThread(conf);
		if(Configuration.DEBUG){
			printOutCommand("START WORKING", true);
			System.err.println(conf);
		}
	}

	public static final void closeEclipse() {
		if(Configuration.DEBUG){
			printOutCommand("CLOSING ECLIPSE", true);
		}
		PlatformUI.getWorkbench().close();
	}

	/**
	 * Finds the bundle group with identifier com.cyderex.ide. Returns null when there are no
	 * providers or none matches.
	 */
	public static final IBundleGroup getIDEFeatureBundleGroup() {
		// Scans each provider's groups in order and returns the first group whose identifier
		// matches; doRestart compares this group's version with the stored one.
		final IBundleGroupProvider[] providers = Platform.getBundleGroupProviders();
		if (providers != null) {
			for (final IBundleGroupProvider provider : providers) {
				for (final IBundleGroup bundleGroup : provider.getBundleGroups()) {
					if ("com.cyderex.ide".equals(bundleGroup.getIdentifier()))
						return bundleGroup;
				}
			}
		} else {
			return null;
		}

		return null;
	}

	public static final String getIDEFeatureVersion() {
		// A non-empty emulateGetIDEFeatureBundleGroup system property replaces the real feature
		// version, so the version-change check in doRestart can be driven from the command line.
		// Without the property and without a matching bundle group the result is null.
		final String v = System.getProperty("emulateGetIDEFeatureBundleGroup");
		if (!Strings.isNullOrEmpty(v))
			return v;

		IBundleGroup bundleGroup = getIDEFeatureBundleGroup();
		if (bundleGroup != null)
			return bundleGroup.getVersion();

		return null;
	}

	/**
	 * Simply restart the Engine activation without any notice
	 */
	public static final RestartResult restart(){
		// Silent path: with no shell, a configuration can come only from the stored working mode,
		// never from the wizard.
		return doRestart(null);
	}
	
	/**
	 * Restart the Engine activation, show some notice
	 * @param shell
	 * @throw IllegalArgumentException when restart with activation dialog but shell is null or disposed
	 */
	public static final RestartResult restart(Shell shell){
		Preconditions.checkArgument(shell!=null && !shell.isDisposed());
		return doRestart(shell);
	}

	/**
	 * 
	 * @param shell null for a silent restart
	 */
	private static final RestartResult doRestart(Shell shell){
		// A changed feature version invalidates the stored activation. The stored version is
		// compared only when read() returns 0, and a null current version skips the comparison.
		VersionFile versionFile = new VersionFile();
		String newVersion = getIDEFeatureVersion();
		if(Configuration.DEBUG){
			printOutCommand(">"+versionFile, true);
			printOutCommand(">newVersion="+newVersion, true);
		}

		if(versionFile.read()==0){
			String oldVersion=versionFile.getVersion();
			if(newVersion!=null && !newVersion.equals(oldVersion)){
				// The activation file name is Configuration's activation file name followed by the
				// serial from the credentials file. Deleting that file and resetting the working
				// mode makes activation start over.
				String serial = new CredentialsFile().getCredentialsInfo().serial;
				File actFile = new File(Configuration.getActivationFileName()+serial);
				if(Configuration.DEBUG){
					printOutCommand(
							"\n\nFeatureVersion has been changed:\n"
									+ "newVersion='"+newVersion+"'   oldVersion='"+oldVersion+"'    file='"+actFile+"'    file.isFile()='"+actFile.isFile()+"'"
											+ "Delete Action File\n\n", 
											true);
				}

				if(actFile.isFile()){
					actFile.delete();
				}

				PropertyHelper.INSTANCE.resetWorkingMode();
			}
		}

		/*
		 * Now, try to start activation dialog to check requirements.
		 */

		if(Configuration.DEBUG){
			printOutCommand("RESTARTING silent="+(shell==null), true);
		}
		// The running configuration's ping thread is suspended while a replacement is sought. When
		// a configuration already exists, the new one skips the stored working mode and goes
		// straight to the wizard path.
		if(currentConf!=null){
			currentConf.setPingThreadSuspended(true);
		}
		Configuration newConf = retrieveConfiguration(shell, currentConf!=null);

		if(newConf!=null){/*Activation OK*/
			// The old configuration's license mode is reset only after the new one has been
			// accepted; on failure the old one stays current.
			if(currentConf!=null)
				currentConf.resetLicenseMode();
			
			if(Configuration.DEBUG){
				printOutCommand("Changing configuration\nOld = " + (currentConf!=null?currentConf.getSimpleName():"none") +
						"\nNew = " + (newConf!=null?newConf.getSimpleName():"none"), true);
			}
			currentConf=newConf;
			// The activation file is activated and the cloud service types are handed to CloudCore
			// only after the swap, so both come from the new configuration.
			currentConf.activateActivationFile();
			CloudCore.getDefault().setAvailableCloudServiceTypes(currentConf.getCloudServiceTypeProvider().get());
		}
		try {
			// The current feature version is stored whether or not activation succeeded, so a
			// later restart does not see the same version change again. Write errors are swallowed
			// and printed only in debug mode.
			versionFile.setVersion(newVersion);
			versionFile.write();
		} catch (Throwable e) {
			if(Configuration.DEBUG)
				printOutCommand("ERROR! "+e.getLocalizedMessage(), true);
		}

		// NOT_AVAILABLE_CONFIGURATION is returned only when no configuration has ever been
		// activated; a failed restart with an older configuration still in place returns OK.
		if(currentConf == null)
			return RestartResult.NOT_AVAILABLE_CONFIGURATION;
		return RestartResult.OK;
	}

	/**
	 * Get the current user name
	 * @return an empty string if the user name cannot be retrieved
	 */
	public static String getCurrentUser(){
		String currentUser = "";
		try{
			// Any failure, including a NullPointerException when there is no current configuration
			// or activation file, yields the empty string.
			currentUser = getCurrentConfiguration().getActivationFile().getUser();
		} catch (Throwable t) {
		}
		return currentUser;
	}

	/**
	 * Get current configuration
	 * @return current configuration
	 */
	public static Configuration getCurrentConfiguration() {
		// When nothing is activated yet and the test helper reports that it prepared activation,
		// currentConf must have been set by then; otherwise checkNotNull throws a
		// NullPointerException.
		if( currentConf == null && TestRunnerHelper.prepareActivationForTests() ) {
			Preconditions.checkNotNull(currentConf);
		}
		return currentConf;
	}

	/**
	 * Builds a new configuration and tries to activate it.
	 * 
	 * @return the new configuration, or null if the activation failed
	 */
	private static final Configuration retrieveConfiguration(Shell shell, boolean alreadyActived) {

		try {
			// Any throwable from building or activating is printed, logged against the plugin
			// bundle and turned into null. This includes the RuntimeException that
			// configureUsingWizard throws for an unknown wizard type.
			Configuration newConf = Configuration.build();
			boolean r = retrieveConfiguration(shell, newConf, alreadyActived);
			if (r) {
				//activation is OK
				return newConf;
			} else {
				//activation is KO
				newConf.abortActivationFile();
				return null;
			}

		} catch (Throwable e) {
			e.printStackTrace();
			Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Retrieve the configuration of the product
	 */
	private static final boolean retrieveConfiguration(Shell shell, Configuration newConf, boolean alreadyActivated) {
		FlowState flowState = FlowState.GOON;
		// The stored working mode is tried only on the first activation. EXIT_OK also requires the
		// configuration to end up in the same working mode as the stored one, otherwise it throws
		// an IllegalStateException, which the caller turns into null.
		if (!alreadyActivated) {
			flowState = processConfiguration(shell, newConf);
			if (flowState == FlowState.EXIT_OK) {
				Preconditions.checkState(newConf.getWorkingMode() == PropertyHelper.INSTANCE.getWorkingMode(),
					"Unexpected working mode %s vs %s", newConf.getWorkingMode(), PropertyHelper.INSTANCE.getWorkingMode());
				return true;
			} else if (flowState == FlowState.EXIT_KO) {
				return false;
			}
		}
		// The wizard path starts from a clean working mode. A silent restart (null shell) cannot
		// show the wizard and so fails here.
		newConf.resetWorkingMode();

		if (shell == null)
			return false;

		if ( configureUsingWizard(shell, newConf) ) {
			// After a completed wizard, the user is asked about usage statistics.
			UsageStatisticsManager.askUsageStatisticsActivation(shell);
			return true;
		}

		return false;
	}

	private static boolean configureUsingWizard(Shell shell, Configuration newConf) {
		if(Configuration.DEBUG)
			printOutCommand("CONFIGURE USING WIZARD", true);

		// The context passes the configuration under the key "CONFIGURATION". The factory picks
		// the wizard from the configuration, and the wizard's type chooses the dialog.
		Map<String, Object> wizardContext = Maps.newHashMap();
		wizardContext.put("CONFIGURATION", newConf);
		final IWizard wizard = WizardFactory.createProtectionWizard(newConf);
		if (wizard instanceof WizardFactory.SelectionModeWizard) {
			SelectionWizardDialog dialog = new SelectionWizardDialog(shell,
			    (SelectionWizard) wizard, "", wizardContext) {
				@Override
				protected Point getInitialSize() {
					Point s = super.getInitialSize();
					// Keeps the default width but fixes the height at 550 pixels.
					return new Point(s.x, 550);
				}
			};
			dialog.create();
			// open() returning 0 (Window.OK) means the user finished the wizard; any other code
			// counts as failure.
			if (dialog.open() == 0)
				return true;
			else
				return false;

		} else if (wizard instanceof WizardFactory.OnlineServerLicenseWizard){
			((WizardFactory.OnlineServerLicenseWizard)wizard).setWizardContext(wizardContext);
			newConf.resetWorkingMode();
			// The stored working mode becomes OnlineServer before the license type is fetched, so
			// it stays OnlineServer even when that fetch fails and false is returned.
			PropertyHelper.INSTANCE.setWorkingMode(Configuration.WorkingMode.OnlineServer);
			if( !((WizardFactory.OnlineServerLicenseWizard)wizard).retrieveLicenseType(shell) ) {
				return false;
			}

			SimpleWizardDialog dialog = new SimpleWizardDialog(shell, wizard) {
				@Override
				protected Point getInitialSize() {
					// Fixed 600 x 550 dialog size.
					return new Point(600, 550);
				}
			};
			dialog.create();


			if (dialog.open() == 0)
				return true;
			else
				return false;
		}
		// Any wizard type other than the two above reaches this exception, which
		// retrieveConfiguration catches and reports as a failed activation.
		throw new RuntimeException("Invalid wizard " + wizard);
	}

	private static FlowState processConfiguration(Shell shell, Configuration newConf) {
		Configuration.WorkingMode workingMode = PropertyHelper.INSTANCE.getWorkingMode();
		if(Configuration.DEBUG){
			printOutCommand("Last used working mode: "+workingMode, false);
		}
		
		final boolean existsActivationTempFile = newConf.existsActivationTempFile();
		// Only Offline, OnlineServer and LocalServer can be resumed, and only when a temporary
		// activation file exists. Any other mode, or a missing file, gives GOON.
		if (workingMode == Configuration.WorkingMode.Offline || workingMode == Configuration.WorkingMode.OnlineServer ||
		    workingMode == Configuration.WorkingMode.LocalServer) {
			if (!existsActivationTempFile)
				return FlowState.GOON;
			// The freshly built configuration must still be in mode None before the stored mode is
			// applied; otherwise an IllegalStateException is thrown.
			Preconditions.checkState(newConf.getWorkingMode() == Configuration.WorkingMode.None,
				"Unexpected configuration working mode %s", newConf.getWorkingMode());
			newConf.applyWorkingMode(workingMode);

			// A null result means the activation file is valid and the configuration has been
			// aligned with it.
			ActivationFileValidation errorActFileValidation = newConf.getActivationFile().updateConfiguration(newConf);
			if (errorActFileValidation==null) {
				/*
				 * The activation file is valid for this configuration: start working.
				 */
				startWorking(newConf, WR8CRMServerHandler.build());
				if(Configuration.DEBUG){
					printOutCommand("Process=OK\n"
							+" Start working "+workingMode, true);
				}
				return FlowState.EXIT_OK;
			} else if (Configuration.WorkingMode.Offline == workingMode) {
				// In Offline mode the validation error is shown with two buttons. Button 0, "Reset
				// license mode", resets the mode and continues to the wizard; "Quit", closing the
				// dialog, or having no shell at all ends with EXIT_KO.
				if(shell != null && new MessageDialog(
					shell, "Warning", null, errorActFileValidation.getLabel(), MessageDialog.WARNING,
					new String[] { "Reset license mode", "Quit" }, 0).open() == 0){
					newConf.resetLicenseMode();
					return FlowState.GOON;
				}
				
				if(Configuration.DEBUG){
					printOutCommand("Process=KO\n"
							+" Compare and check the Activation File with failed configuration "+errorActFileValidation+" +"
							+ "(choosen 'Quit' option)", true);
				}
			} 
			else {
				// For OnlineServer and LocalServer a validation error is not shown: the license
				// mode is reset and the wizard path follows.
				newConf.resetLicenseMode();
				return FlowState.GOON;
			}
			return FlowState.EXIT_KO;
		}
		return FlowState.GOON;
	}

}
