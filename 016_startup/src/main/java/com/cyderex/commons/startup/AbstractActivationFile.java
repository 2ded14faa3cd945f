/*
 * Manages an activation file as a pair: a temporary file with a random suffix, which subclasses
 * read and write, and the final file at the given path, which the temporary file replaces on
 * activation. The constructor picks a temporary name not yet on disk and copies any existing final
 * file into it. It then calls the subclass reset. active() deletes the final file and renames the
 * temporary file onto it, and does nothing after the first activation. abort() and delete() remove
 * the temporary file, and reload() calls reset before doReload reads the temporary file.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import org.apache.commons.io.FileUtils;

/**
 * Base class for the activation files used
 */
public abstract class AbstractActivationFile implements IActivationFile {
	/**
	 * One shared random source supplies the numeric suffixes of every instance's temporary file
	 * name.
	 */
	private static final Random RND = new Random();
	private File tempFile;
	private final CredentialsInfo credentialsInfo;
	private File finalFile;
	private boolean activated;

	/** Constructor */
	public AbstractActivationFile(final String filePath,
			final CredentialsInfo credentialsInfo) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(filePath));
		this.credentialsInfo = Preconditions.checkNotNull(credentialsInfo);
		// Draws suffixes until the name is free, for example filePath + ".T12345", so an existing
		// file is never reused as the temporary file.
		do {
			tempFile = new File(filePath + ".T"
					+ Math.abs(AbstractActivationFile.RND.nextInt()));
		} while (tempFile.exists());
		finalFile = new File(filePath);
		if (finalFile.exists()) {
			try {
				// Seeds the temporary file with the current final contents, keeping the file date,
				// so subclasses start from the installed activation.
				FileUtils.copyFile(finalFile, tempFile, /* preserveFileDate */true);
			} catch (IOException e) {
				e.printStackTrace();
				Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
				// Rethrows the IOException wrapped in a RuntimeException, so construction fails
				// after the error is logged.
				Throwables.propagate(e);
			}
		}
		reset();
		setActivated(false);
	}

	protected final File getTempFile() {
		return tempFile;
	}

	protected final CredentialsInfo getCredentialsInfo() {
		return credentialsInfo;
	}

	/** @see IActivationFile#existsFinalFile() */
	@Override
	public final boolean existsFinalFile() {
		return finalFile.isFile();
	}

	/** @see IActivationFile#existsTempFile() */
	@Override
	public final boolean existsTempFile() {
		return tempFile.isFile();
	}

	/** @see IActivationFile#delete() */
	@Override
	public final boolean delete() {
		return tempFile.delete();
	}

	/** @see IActivationFile#active() */
	@Override
	public final boolean active() {
		// A repeated call after activation returns false and leaves both files untouched.
		if (isActivated())
			return false;
		// The final file is removed first because File.renameTo may fail when the target exists on
		// some platforms.
		finalFile.delete();
		final boolean res = tempFile.renameTo(finalFile);
		// The flag is set whatever the rename returned, so a failed rename is not retried by a
		// later call.
		setActivated(true);
		return res;
	}

	/** @see IActivationFile#abort() */
	@Override
	public final boolean abort() {
		// After a successful activation the temporary file was renamed away, so there is nothing
		// to delete and false is returned.
		if (isActivated() && !tempFile.exists())
			return false;
		return tempFile.delete();
	}

	/** @see IActivationFile#getName() */
	@Override
	public final String getName() {
		return tempFile.getName();
	}

	/** @see IActivationFile#isActivated() */
	@Override
	public final boolean isActivated() {
		return activated;
	}

	protected final void setActivated(final boolean activated) {
		this.activated = activated;
	}

	/**
	 * Returns an empty string if the path cannot be resolved, so fillDescription never throws
	 * here.
	 */
	private String getCanonicalFilePath() {
		try {
			return tempFile.getCanonicalPath();
		} catch (final Throwable ex) {
			return "";
		}
	}

	/** Fill the description for debugging */
	protected final void fillDescription(final StringBuffer sb) {
		final Date expirationdate = getExpirationdate();
		final String className = getClass().getSimpleName();
		sb.append(">" + className + ".File..............:'"
				+ getCanonicalFilePath() + "' ("
				+ (existsTempFile() ? "exists" : "not exist") + ")\n");
		sb.append(">" + className + ".User..............:'" + getUser() + "'\n");
		sb.append(">" + className + ".Exp.Date..........:'"
				+ (expirationdate != null ? Engine.DF.format(expirationdate)
						: "") + "'\n");
	}

	/** Resets the state and reloads it from the temporary file */
	protected final void reload(final boolean isLocalServer) throws Exception {
		// Clearing the subclass state first keeps values from a previous load out of the reloaded
		// state.
		reset();
		doReload(getTempFile(), isLocalServer);
	}

	protected abstract Date getExpirationdate();

	protected abstract void reset();

	protected abstract void doReload(final File file,
			final boolean isLocalServer) throws Exception;

	/**
	 * @see IActivationFile#configureOptions(Object, Configuration)
	 */
	@Override
	public final IConfigurationOptions configureOptions(final Object content,
			final Configuration configuration) {
		final IConfOptionsConfigurator confOptionsConfigurator = getConfOptionsConfigurator();
		return confOptionsConfigurator.get(content, configuration);
	}

	protected abstract IConfOptionsConfigurator getConfOptionsConfigurator();
}
