package com.cyderex.commons.startup;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.cloud.CloudServiceType;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.internal.data.ActivationFile;
import com.cyderex.commons.startup.internal.data.ActivationFileCRMBased;
import com.cyderex.commons.startup.internal.data.ActivationFileSavingResult;
import com.cyderex.commons.startup.internal.data.ActivationFileValidation;
import com.cyderex.commons.startup.internal.data.CredentialsFile;
import com.cyderex.commons.startup.internal.data.IActivationFileWriter;
import com.cyderex.commons.startup.internal.helpers.CheckCodeHelper;
import com.cyderex.services.licensing.client.ActivationObject;
import com.cyderex.services.licensing.client.ConfigurationOption;
import com.cyderex.services.licensing.client.LicenseType;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.SystemUtils;

@SuppressWarnings("unused")
public final class Configuration {
	public static enum BombRTMode {
		/** no limit */
		NONE,
		/** Bomb valid date for each activation file name */
		BY_ACTIVATION,
		/** 90 days limit */
		DAYS_90;
	}

	public static enum WorkingMode {
		None(false),
		Offline(false),
		LocalServer(true),
		OnlineServer(true);

		/**
		 * True for the two server modes, which require a ping.
		 */
		public final boolean pingRequired;

		/**
		 * @param pingRequired
		 */
		WorkingMode(final boolean pingRequired) {
			this.pingRequired = pingRequired;
		}

	}

	public static boolean DEBUG = "true".equals(System
			.getProperty("enableActivationDebug"));

	public static final String IGNORE_PING_WARNING_LICENSE_SERVER_DIALOG = "$IGNORE_PING_WARNING_LICENSE_SERVER_DIALOG$";
	/** Margin free days */
	private static final long MARGIN_FREE_DAYS = 3;
	/** Enables the new check */
	public static final boolean ENABLE_NEW_CHECK = true;
	private Date expirationDate;
	private LicenseType licenseType;
	private BombRTMode fBombRTMode = BombRTMode.NONE;
	private boolean workingWithNoAct = false;
	/**
	 * Never null, because applyWorkingMode maps null to None.
	 */
	private WorkingMode fWorkingMode = WorkingMode.None;
	private boolean started = false;
	/**
	 * Null until update() runs. The option getters below dereference it.
	 */
	private IConfigurationOptions fConfigurationOptions = null;
	private SerialType serialType = null;
	private final CredentialsInfo fCredentialsInfo;
	private IActivationFile fActivationFile;
	private boolean pingThreadSuspended;

	/**
	 * @param credentialsInfo
	 */
	private Configuration(final CredentialsInfo credentialsInfo) {
		// Instances come only from build().
		setPingThreadSuspended(false);
		this.fCredentialsInfo = Preconditions.checkNotNull(credentialsInfo);
	}

	/**
	 * Returns the boolean option for the given key in the form of a boolean
	 * from the activation object of the configuration options.
	 * 
	 * @param confOption
	 * @return
	 */
	boolean getBooleanFromActivationObject(final ConfigurationOption confOption) {
		// Needs update() to have run and the option content to be an ActivationObject. Otherwise
		// this line throws.
		final ActivationObject activationObject = (ActivationObject) getConfigurationOptions()
				.getContent();
		return confOption.getBoolean(activationObject);
	}

	/**
	 * Returns the option for the given key in the form of an Object from the
	 * activation object of the configuration options, and uses the provided
	 * default value as a default value if not found
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	Object getObjectFromActivationObject(final String key,
			final Object defaultValue) {
		final ActivationObject activationObject = (ActivationObject) getConfigurationOptions()
				.getContent();
		return ConfigurationOption.getConfigurationOption(key,
				activationObject, defaultValue);
	}

	/**
	 * The state location of CydeRex Plugin
	 */
	private static final String getStateLocationPath() {
		return WRUIStartupPlugin.getDefault().getStateLocation().toFile()
				.getAbsolutePath();
	}

	public static final String getSerialFileName() {
		return getStateLocationPath() + SystemUtils.FILE_SEPARATOR
				+ WRUIStartupPlugin.EDITION_ID.credentialsFileName;
	}

	public static final String getActivationFileName() {
		// This is only a prefix: getActivationFile() appends the serial.
		return getStateLocationPath() + SystemUtils.FILE_SEPARATOR
				+ "CydeRex8-";
	}

	public static final String getVersionFileName() {
		return getStateLocationPath() + SystemUtils.FILE_SEPARATOR
				+ "Version.properties";
	}

	/**
	 * Returns the credentials info contained in the serial file.
	 * 
	 * @return
	 */
	public CredentialsInfo getCredentialsInfo() {
		return this.fCredentialsInfo;
	}

	public String getUser() {
		return this.fCredentialsInfo.name;
	}

	public String getSerial() {
		return this.fCredentialsInfo.serial;
	}

	/**
	 * The check codes of this machine for the serial: one per MAC address, comma separated.
	 */
	public String getGeneratedCheckcodes() {
		return CheckCodeHelper.generateCheckCode(getSerial());
	}

	/**
	 * Returns the IActivationFile instance
	 * 
	 * @return
	 */
	public IActivationFile getActivationFile() {
		// Created once, lazily. Construction copies any existing activation file to a fresh temp
		// file.
		if (this.fActivationFile == null)
			this.fActivationFile = new ActivationFileCRMBased(
					getActivationFileName() + this.fCredentialsInfo.serial,
					this.fCredentialsInfo);
		return this.fActivationFile;
	}

	/**
	 * Says if the activation file exists on disk.
	 * 
	 * @return
	 */
	public boolean existsActivationTempFile() {
		return getActivationFile().existsTempFile();
	}

	/**
	 * Says if the activation file exists on disk.
	 * 
	 * @return
	 */
	public boolean existsActivationFinalFile() {
		return getActivationFile().existsFinalFile();
	}

	/**
	 * Deletes the activation file of this configuration. Returns true if the
	 * activation file is successfully deleted.
	 * 
	 * @return
	 */
	private boolean deleteActivationFile() {
		if (DEBUG)
			Engine.printOutCommand(getSimpleName()
					+ ".deleteActivationFile", false);
		return getActivationFile().delete();
	}

	/**
	 * Activates the activation file of this configuration. Returns true if the
	 * activation file is successfully activated.
	 * 
	 * @return
	 */
	boolean activateActivationFile() {
		if (DEBUG)
			Engine.printOutCommand(getSimpleName()
					+ ".activateActivationFile "
					+ getActivationFile().getName(), false);
		return getActivationFile().active();
	}

	/**
	 * Abort the activation file of this configuration. Returns true if the
	 * activation file is successfully aborted.
	 * 
	 * @return
	 */
	public boolean abortActivationFile() {
		if (DEBUG)
			Engine.printOutCommand(getSimpleName() + ".abortActivationFile "
					+ getActivationFile(), false);
		return getActivationFile().abort();
	}

	/**
	 * Writes the activation file of this configuration with the specific data
	 * and returns the result of the pre-check, if any, or of the writing.
	 * 
	 * @param data
	 * @return
	 */
	public <D> ActivationFileSavingResult writeActivationFile(Object data) {
		final IActivationFile activationFile = getActivationFile();
		if (DEBUG)
			Engine.printOutCommand(getSimpleName() + ".writeActivationFile "
					+ activationFile + "\nData:'" + data + "'", false);
		// Unchecked casts: the writer chosen for data is assumed to accept it as D.
		final IActivationFileWriter<D> activationFileWriter = (IActivationFileWriter<D>) activationFile
				.getWriterFor(data);
		final ActivationFileSavingResult precheckResult = activationFileWriter
				.preCheck(activationFile, (D) data);
		// A non-null pre-check result stops here and leaves the current temp file untouched.
		if (precheckResult != null) {
			return precheckResult;
		} else {
			// The temp file is removed before writing. Its result is ignored, so a missing file is
			// no error.
			deleteActivationFile();
			return activationFileWriter.write(activationFile, (D) data, this);
		}
	}

	/**
	 * Returns the current Working mode
	 * 
	 * @return
	 */
	@Nonnull
	public WorkingMode getWorkingMode() {
		return com.google.common.base.Preconditions.checkNotNull(fWorkingMode);
	}

	/**
	 * Former name of the local license server mode.
	 */
	public boolean isWorkingFloating() {
		return getWorkingMode() == WorkingMode.LocalServer;
	}

	/**
	 * Says if the start-timer is fired
	 * 
	 * @return
	 */
	public boolean isStarted() {
		return this.started;
	}

	/**
	 * Says if the start-timer is fired
	 * 
	 * @param started
	 */
	void setStarted(final boolean started) {
		this.started = started;
		if (DEBUG)
			Engine.printOutCommand(getSimpleName() + ".setStarted(" + started
					+ ")", false);
	}

	/**
	 * Says if the ping thread is suspended
	 * 
	 * @return
	 */
	public boolean isPingThreadSuspended() {
		return this.pingThreadSuspended;
	}

	/**
	 * Says if the ping thread is suspended
	 * 
	 * @param pingThreadSuspended
	 */
	void setPingThreadSuspended(final boolean pingThreadSuspended) {
		this.pingThreadSuspended = pingThreadSuspended;
		if (DEBUG)
			Engine.printOutCommand(getSimpleName()
					+ ".setPingThreadSuspended(" + pingThreadSuspended + ")",
					false);
	}

	/**
	 * Returns the bomb mode, switching it to BY_ACTIVATION when the activation
	 * object requires a web application expiration.
	 * 
	 * @return
	 */
	public BombRTMode getBombRT() {
		// Side effect: once the options ask for expiration, the mode becomes BY_ACTIVATION.
		// setBombRT is called only here, so it never goes back.
		final boolean hasExpiration = getBooleanFromActivationObject(ConfigurationOption.WEB_APP_EXPIRATION);
		if (hasExpiration) {
			setBombRT(BombRTMode.BY_ACTIVATION);
		}
		return com.google.common.base.Preconditions.checkNotNull(fBombRTMode);
	}

	/**
	 * Says if generated web applications must carry an expiration.
	 */
	public boolean isBombRT() {
		return getBombRT() != BombRTMode.NONE;
	}

	/**
	 * Set the type of bomb mode
	 * 
	 * @param bombRTMode
	 */
	private void setBombRT(final BombRTMode bombRTMode) {
		this.fBombRTMode = bombRTMode;
		if (DEBUG)
			Engine.printOutCommand(getSimpleName() + ".setBombRT("
					+ fBombRTMode + ")", false);
	}

	/**
	 * Says if the update check is enabled, or null if the configuration is not
	 * started.
	 * 
	 * @return
	 */
	public Boolean isEnableUpdateCheck() {
		// Returns null, not false, before the configuration has started.
		if (!isStarted()) {
			return null;
		}
		return getBooleanFromActivationObject(ConfigurationOption.UPDATE_CHECK);
	}

	public boolean isForceCRC() {
		return getBooleanFromActivationObject(ConfigurationOption.BASE_VERSION);
	}

	public boolean requireInternetConnection() {
		return getBooleanFromActivationObject(ConfigurationOption.INTERNET_CONNECTION_REQUIRED);
	}

	/**
	 * Recomputed on every get() from the current options. The returned set is unmodifiable.
	 */
	private final CloudServiceTypeProvider fCloudServiceTypeProvider = new CloudServiceTypeProvider() {
		/** @see CloudServiceTypeProvider#get() */
		@Override
		public Collection<CloudServiceType> get() {
			final Set<CloudServiceType> types = Sets.newHashSet();
			if (ConfigurationOptionsHelper.supporteWRCloudProviders()) {
				types.add(CloudServiceType.CYDEREX_CLOUD);
			}
			if (ConfigurationOptionsHelper.supporteOtherCloudProviders()) {
				// AMAZON_ELASTIC_BEANSTALK is left out only for the
				// BPM_Platform_Professional_Edition edition.
				if (WRUIStartupPlugin.EDITION_ID != WRUIStartupPlugin.EditionId.BPM_Platform_Professional_Edition) {
					types.add(CloudServiceType.AMAZON_ELASTIC_BEANSTALK);
				}
				types.add(CloudServiceType.OPENSHIFT);
			}
			return Collections.unmodifiableSet(types);
		}
	};

	public CloudServiceTypeProvider getCloudServiceTypeProvider() {
		return this.fCloudServiceTypeProvider;
	}

	/**
	 * Retrieves user license URL
	 * 
	 * @return
	 */
	public String getLicenseURL() {
		return SerialType.CRM_BASED.getLicenseURLProvider().getLicenseURL(this);
	}

	public IConfigurationOptions getConfigurationOptions() {
		return this.fConfigurationOptions;
	}

	/**
	 * Configures the Configuration with this content and returns the validation
	 * of the activation file.
	 * 
	 * @param content
	 * 
	 */
	public ActivationFileValidation update(final Object content) {
		// A null validation means success, as the debug line reports.
		final ActivationFileValidation res = doUpdate(content);
		if (DEBUG)
			Engine.printOutCommand(getSimpleName() + ".update(" + content + "): "
					+ (res == null ? "OK" : "Error occurred " + res), false);
		return res;
	}

	/**
	 * Program a new Activation.
	 * 
	 * @param content
	 * @return the activation file validation.
	 */
	private ActivationFileValidation doUpdate(final Object content) {
		final IActivationFile activationFile = getActivationFile();
		// Options are replaced before the validation is read, so they change even when the
		// validation reports an error.
		this.fConfigurationOptions = activationFile.configureOptions(content,
				this);
		return fConfigurationOptions.getActivationFileValidation();
	}

	/**
	 * @param expirationDate
	 */
	@SuppressWarnings("hiding")
	private void setExpirationDate(final Date expirationDate) {
		this.expirationDate = expirationDate;
		if (DEBUG)
			Engine.printOutCommand(
					getSimpleName() + ".setExpirationDate(" + expirationDate
							+ ")", false);
	}

	/**
	 * The type of the configuration's serial, found on first call.
	 */
	public SerialType getSerialType() {
		if (this.serialType == null)
			this.serialType = SerialTypeHelper.getSerialType(this.fCredentialsInfo.serial);
		return this.serialType;
	}

	/**
	 * Exp. Date of the activation file.
	 * 
	 * @return
	 */
	public Date getExpirationDate() {
		return this.expirationDate;
	}

	/**
	 * Plug-in list of the former license protocol. The license of this version is the activation
	 * object's options, which grant no such list: no plug-in list is accepted (the installed edition
	 * does not match it), so none is held.
	 */
	public ActivationFile.ActFileValidation setPluginsWithChecking(final String plugins) {
		return ActivationFile.ActFileValidation.NOT_AVAILABLE_EDITION;
	}

	/**
	 * The licensed plug-ins of the former protocol: none (see setPluginsWithChecking).
	 */
	public String getPlugins() {
		return "";
	}

	/**
	 * @param licenseType
	 */
	public void setLicenseType(final LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * Returns the license type
	 * 
	 * @return
	 */
	public LicenseType getLicenseType() {
		// Falls back to COMMERCIAL and logs once. The field is then set, so later calls stay
		// silent.
		if (this.licenseType == null) {
			this.licenseType = LicenseType.COMMERCIAL;
			final Exception ex = new Exception("Missing license type");
			ex.printStackTrace();
			Logs.logError(ex, WRUIStartupPlugin.getDefault().getBundle());
		}
		return this.licenseType;
	}

	/**
	 * Days left before expiration time.
	 * 
	 * @return
	 */
	public long getDaysLeft() {
		if (this.expirationDate == null) {
			// With no expiration date, this value is large enough never to expire, and adding
			// MARGIN_FREE_DAYS still does not overflow.
			return 9223372036854775801L;
		} else {
			// There are 86,400,000 ms per day. Division truncates toward zero: 36 h ahead gives 1,
			// and 2.5 days past gives -2.
			final long ml = 1000 * 60 * 60 * 24;
			return (this.expirationDate.getTime() - System.currentTimeMillis())
					/ ml;
		}
	}

	/**
	 * Says if the activation file has expired after setting the date.
	 * 
	 * @return
	 */
	public boolean hasExpiredSettingDate(final Date expirationDate) {
		// Stores the date as a side effect before checking it.
		setExpirationDate(expirationDate);
		return hasExpired();
	}

	/**
	 * Expired only beyond the 3-day margin: -3 days left is still valid, while -4 is expired.
	 */
	boolean hasExpired() {
		/** Days left before expiration time. Offset of three days is consumed. */
		if (getDaysLeft() + MARGIN_FREE_DAYS < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Resets the license mode, deleting the Activation file and resetting the
	 * working mode.
	 */
	void resetLicenseMode() {
		if (DEBUG)
			Engine.printOutCommand(
					"RESET LICENSE MODE" + "\n" + "stop threads" + "\n"
							+ "set to false the floating mode property"
							+ "\n" + "delete ActivationFile", true);
		// Order: mark as not started, drop the temp file, then reset the mode. The reset also
		// clears the date and reloads the options with null content.
		setStarted(false);
		deleteActivationFile();
		resetWorkingMode();
	}

	/**
	 * Reset mode to non-working
	 */
	public void resetWorkingMode() {
		applyWorkingMode(null);
	}

	/**
	 * Apply the WorkingMode specified, null mean None
	 * 
	 * @param workingMode
	 */
	public void applyWorkingMode(WorkingMode workingMode) {
		if (workingMode == null) {
			workingMode = WorkingMode.None;
		}
		if (DEBUG)
			Engine
					.printOutCommand(
							"APPLY WORKING MODE TO CONFIGURATION : "
									+ workingMode, true);
		this.fWorkingMode = com.google.common.base.Preconditions
				.checkNotNull(workingMode);
		if (WorkingMode.None == workingMode) {
			setExpirationDate(null);
			update(null);
		}
	}

	public String getSimpleName() {
		// The hash code tells instances apart in debug output.
		return this.getClass().getSimpleName() + "[" + hashCode() + "]";
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append(">" + getSimpleName() + ".:'" + this.fCredentialsInfo + "'"
				+ "\n");
		sb.append(">" + getSimpleName() + ".SerialType......................:'"
				+ this.serialType + "'\n");
		sb.append(">" + getSimpleName() + ".LicenseType.....................:'"
				+ this.licenseType + "'\n");
		sb.append(">"
				+ getSimpleName()
				+ ".Exp.Date........................:'"
				+ (this.expirationDate != null ? Engine.DF
						.format(this.expirationDate) : "") + "'\n");
		sb.append(">" + getSimpleName() + ".WorkingWithNoAct................:'"
				+ workingWithNoAct + "'\n");
		sb.append(">" + getSimpleName() + ".WorkingMode.....................:'"
				+ fWorkingMode + "'\n");
		sb.append(">" + getSimpleName() + ".Started.........................:'"
				+ started + "'\n");
		sb.append(">" + getSimpleName() + ".PingThreadSuspended.............:'"
				+ pingThreadSuspended + "'\n");
		return sb.toString();
	}

	/**
	 * Construct the only configuration object
	 * 
	 * @return
	 */
	static Configuration build() {
		// In debug mode the finally block prints even when building fails, and res is then null.
		Configuration res = null;
		try {
			if (DEBUG)
				Engine.printOutCommand("CREATE SERIALFILE", true);
			final CredentialsInfo credentialsInfo;
			final CredentialsFile serialFile = new CredentialsFile();
			if (DEBUG) {
				System.err.println(serialFile);
			}
			credentialsInfo = serialFile.getCredentialsInfo();
			if (DEBUG)
				Engine.printOutCommand("CREATE CONFIGURATION", true);
			res = new Configuration(credentialsInfo);
			return res;
		} finally {
			if (DEBUG)
				System.err.println(res != null ? res : "Cannot create configuration");
		}
	}
}
