/*
 * Activation file backed by a licensing-client ActivationObject, loaded by deserializing the file
 * with the password from the credentials. Writers obtained from getWriterFor serialize new data to
 * the temp file and reload it. updateConfiguration then checks the loaded object against this
 * machine's MAC addresses, the plugin edition, the stored user and serial, the expiry date, the
 * license type and the working mode before applying it to the Configuration. A failed check comes
 * back as an ActivationFileValidation, and null means success. The accessors return empty values
 * while nothing is loaded.
 */
package com.cyderex.commons.startup.internal.data;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.base.net.NetworkInterfaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.AbstractActivationFile;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.IConfOptionsConfigurator;
import com.cyderex.commons.startup.IConfigurationOptions;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;
import com.cyderex.services.licensing.client.ActivationObject;
import com.cyderex.services.licensing.client.ConfigurationOption;
import com.cyderex.services.licensing.client.Edition;
import com.cyderex.services.licensing.client.LicenseType;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import javax.annotation.Nullable;

public final class ActivationFileCRMBased extends AbstractActivationFile {

	/**
	 * Loaded content; null until doReload succeeds and null again after reset, so every accessor
	 * checks for null first.
	 */
	private ActivationObject fActivationObject;

	/**
	 * Configuration-options view over the loaded object, built by OPTIONS_CONFIGURATOR; it reports
	 * no validation result of its own.
	 */
	private static final class _ConfigurationOptions extends IConfigurationOptions.AbstractConfigurationOptions<ActivationObject, ActivationObject> {

		@Nullable
		private final ActivationObject activationObject;

		public _ConfigurationOptions(ActivationObject activationObject) {
			this.activationObject = activationObject;
		}

		@Override
		public ActivationObject getContent() {
			return activationObject;
		}

		@Override
		public ActivationFileValidation getActivationFileValidation() {
			return null;
		}

	}

	public ActivationFileCRMBased(String fileName, CredentialsInfo credentialsInfo) {
		super(fileName, credentialsInfo);
	}

	@Override
	public final String getUser() {
		// A missing object and a null username both give an empty string, so the user comparison
		// in updateConfiguration never sees null from this side.
		if (fActivationObject == null) { return ""; } //$NON-NLS-1$
		return Strings.nullToEmpty(fActivationObject.getUsername());
	}

	private String getSerial() {
		if (fActivationObject == null) { return ""; } //$NON-NLS-1$
		return Strings.nullToEmpty(fActivationObject.getSerial());
	}

	private Collection<String> getMacAddresses() {
		// Returns a read-only view that is empty when no object is loaded or it has no addresses,
		// and compareMacAddresses rejects an empty set.
		if (fActivationObject == null) { return Collections.emptySet(); }
		Collection<String> macAddresses = fActivationObject.getMacAddresses();
		if (macAddresses == null) { return Collections.emptySet(); }
		return Collections.unmodifiableCollection(macAddresses);
	}

	private Edition getEdition() {
		if (fActivationObject == null) { return null; }
		return fActivationObject.getEdition();
	}

	@Override
	protected Date getExpirationdate() {
		if (fActivationObject == null) { return null; }
		return fActivationObject.getExpirationDate();
	}

	@Override
	protected void reset() {
		fActivationObject = null;
	}

	@Override
	protected final void doReload(File file, boolean isLocalServer) throws Exception {
		// Deserialization uses the password from the credentials and whether the working mode is
		// the local server.
		fActivationObject = ActivationObject.deserialize(file, getCredentialsInfo().password, isLocalServer);
	}

	/**
	 * Writes the data to the temp file, creating its parent directory and the file when they are
	 * absent, and then reloads.
	 */
	private void write(Object data) throws IOException {
		File file = getTempFile();
		File activationsDir = file.getParentFile();
		if (!activationsDir.isDirectory()) {
			activationsDir.mkdirs();
		}

		if (!this.existsTempFile()) {
			file.createNewFile();
		}

		// Only the two supported data types are serialized; anything else, null included, throws
		// before the reload.
		if (data instanceof SerializedActionObject) {
			((SerializedActionObject) data).serialize(file);
		}
		else if (data instanceof ActivationObject) {
			((ActivationObject) data).serialize(file);
		}
		else {
			throw new RuntimeException("Unsupported data type " + data); //$NON-NLS-1$
		}

		// Reload failures are ignored here; updateConfiguration reloads again and reports a
		// failure at that point.
		try {
			reload(Configuration.WorkingMode.LocalServer == PropertyHelper.INSTANCE.getWorkingMode());
		}
		catch (Throwable t) {
		}
	}

	@Override
	public ActivationFileValidation updateConfiguration(Configuration conf) {
		try {
			// Reloads first so that every check below runs against the file's current content.
			reload(Configuration.WorkingMode.LocalServer == PropertyHelper.INSTANCE.getWorkingMode());
		}
		catch (Throwable t) {
			Logs.logError(t, WRUIStartupPlugin.getDefault().getBundle());
			return ActivationFileValidation.CANNOT_READ_ACTIVATION_FILE;
		}

		Collection<String> _macAddresses = getMacAddresses();
		Collection<String> currentAddresses;
		try {
			currentAddresses = NetworkInterfaces.getMacAddresses();
		}
		catch (SocketException e) {
			Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
			return ActivationFileValidation.UNKOWN_ERROR;
		}

		// Checks run in a fixed order and the first failure wins. For example, a file recording
		// addresses A and B on a machine with only C returns INVALID_CHECKCODE even if the serial
		// is also wrong.
		if (!compareMacAddresses(_macAddresses, currentAddresses)) { return ActivationFileValidation.INVALID_CHECKCODE; }

		// Editions are compared by reference; with no object loaded, getEdition is null and the
		// check fails unless the plugin edition is also null.
		if (WRUIStartupPlugin.EDITION_ID.licenseEdition != getEdition()) { return ActivationFileValidation.INVALID_EDITION; }

		// The name and serial in the credentials must be non-null here, because equals is called
		// on them.
		if (!getCredentialsInfo().name.equals(getUser())) { return ActivationFileValidation.INVALID_USER; }

		if (!getCredentialsInfo().serial.equals(getSerial())) { return ActivationFileValidation.INVALID_SERIAL; }

		if (conf.hasExpiredSettingDate(getExpirationdate())) { return ActivationFileValidation.EXPIRED; }

		// A missing license type is reported; a found one is stored on the configuration before
		// the working-mode checks.
		LicenseType licenseType = ConfigurationOption.LICENSE_TYPE.getEnum(LicenseType.class, fActivationObject);
		if (licenseType == null) { return ActivationFileValidation.MISSING_LICENSE_TYPE; }
		conf.setLicenseType(licenseType);

		Configuration.WorkingMode workingMode = PropertyHelper.INSTANCE.getWorkingMode();
		// Server modes require the file's internet-connection option. A mismatch, or any mode
		// other than these three, throws instead of returning a validation value, and a writer
		// turns that into an error result.
		if (Configuration.WorkingMode.OnlineServer == workingMode || Configuration.WorkingMode.LocalServer == workingMode) {
			if (!ConfigurationOption.INTERNET_CONNECTION_REQUIRED.getBoolean(this.fActivationObject)) { throw new RuntimeException("Wrong configuration for " + //$NON-NLS-1$
					workingMode + " working mode"); } //$NON-NLS-1$
		}
		else if (Configuration.WorkingMode.Offline != workingMode) { throw new RuntimeException("Unknown working mode"); } //$NON-NLS-1$

		conf.applyWorkingMode(workingMode);

		// conf.update must return null; any non-null result fails the precondition with an
		// IllegalStateException.
		ActivationFileValidation validation = conf.update(fActivationObject);
		Preconditions.checkState(validation == null, "Unexepected state %s", validation);
		return null;
	}

	/**
	 * @return true if at least one recorded MAC address is present among the current ones
	 */
	private static boolean compareMacAddresses(Collection<String> macAddresses, Collection<String> _currentAddresses) {
		// An empty collection on either side fails. For example, recorded [A, B] and current [B,
		// C] match through B, while recorded [] never matches.
		if (macAddresses.isEmpty() || _currentAddresses.isEmpty()) { return false; }
		for (String mac : macAddresses) {
			if (_currentAddresses.contains(mac)) { return true; }
		}
		return false;
	}

	@Override
	public String toString() {
		String name = this.getClass().getSimpleName();

		StringBuffer sb = new StringBuffer(""); //$NON-NLS-1$
		this.fillDescription(sb);

		sb.append(">").append(name).append(".ActivationObject......:'").append(this.fActivationObject).append("'\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		return sb.toString();
	}

	/**
	 * Shared writer for both data types. preCheck always accepts, and write turns a validation
	 * failure or an exception into a saving result.
	 */
	private final static class ActivationFileWriter<D> extends AbstractActivationFileWriter<ActivationFileCRMBased, D> {

		@Override
		protected ActivationFileSavingResult doPreCheck(ActivationFileCRMBased activationFile, D data) {
			return null;
		}

		@Override
		protected ActivationFileSavingResult doWrite(ActivationFileCRMBased activationFile, D data, Configuration configuration) {
			try {
				// Writing and validation happen in one step, so a returned null means the new data
				// was both saved and accepted by updateConfiguration.
				activationFile.write(data);

				ActivationFileValidation actFileValidation = activationFile.updateConfiguration(configuration);
				if (actFileValidation == null) { return null; }
				ActivationFileSavingResult savingResult = actFileValidation.createSavingResult(activationFile);
				return savingResult;
			}
			catch (Exception e) {
				e.printStackTrace();
				Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
				// Exceptions, including the working-mode RuntimeExceptions from
				// updateConfiguration, become an ERROR_BY_EXCEPTION result that carries the
				// exception message.
				return ActivationFileValidation.getByException(e).createSavingResult(null);
			}
		}

	}

	/**
	 * The two instances differ only in their type argument; getWriterFor picks one by the data's
	 * runtime type.
	 */
	private final static IActivationFileWriter ACTIVATION_OBJECT_FILE_WRITER = new ActivationFileWriter<ActivationObject>();

	private final static IActivationFileWriter SERIALIZED_ACTIVATION_OBJECT_FILE_WRITER = new ActivationFileWriter<SerializedActionObject>();

	@Override
	public IActivationFileWriter getWriterFor(Object data) {

		if (data instanceof SerializedActionObject) { return SERIALIZED_ACTIVATION_OBJECT_FILE_WRITER; }

		// Null data goes to the ActivationObject writer; its write step throws on null, and
		// doWrite turns that into an error result.
		if (data instanceof ActivationObject || data == null) { return ACTIVATION_OBJECT_FILE_WRITER; }

		throw new RuntimeException("Unsupported data type " + data); //$NON-NLS-1$
	}

	/**
	 * Builds the options view over whatever ActivationObject it is handed, null included.
	 */
	private static final IConfOptionsConfigurator OPTIONS_CONFIGURATOR = new IConfOptionsConfigurator.AbstractConfOptionsConfigurator<ActivationObject>() {

		@Override
		protected IConfigurationOptions create(ActivationObject activationObject, Configuration configuration) {
			return new _ConfigurationOptions(activationObject);
		}

	};

	@Override
	protected IConfOptionsConfigurator getConfOptionsConfigurator() {
		return OPTIONS_CONFIGURATOR;
	}

}
