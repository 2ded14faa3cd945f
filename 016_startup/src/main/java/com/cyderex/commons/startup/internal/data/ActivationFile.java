/*
 * Manages one activation file through a temporary working copy. The constructor picks an unused
 * sibling name with a random ".T" suffix and copies any existing final file into it. write stores
 * scrambled text there, reload parses it into fields, and check compares those fields against a
 * Configuration. active then moves the copy over the final file, or abort deletes the copy. The
 * activated flag makes active and abort one-shot: once active has run, both return false. Parsed
 * fields keep their empty defaults until a reload succeeds.
 */
package com.cyderex.commons.startup.internal.data;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.SerialType;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.internal.helpers.CheckCodeHelper;
import com.cyderex.commons.startup.internal.helpers.Scrambler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class ActivationFile {
	public static final String PREFIX_FILE_NAME = "CydeRex6-";

	/**
	 * Enumeration of possible validations done while loading a serial
	 */
	public enum ActFileValidation {
		MISMATCH_SERIAL_TYPES("MISMATCH_SERIAL_TYPES", "Your serial type does not match."), //
		EXPIRED("EXPIRED", "Your license has expired."), //
		INVALID_CHECKCODE("INVALID_CHECKCODE", "Invalid checkcode."), //
		INVALID_USER("INVALID_USER", "Invalid name."), //
		INVALID_SERIAL("INVALID_SERIAL", "Invalid serial number."), //
		UNKOWN_ERROR("UNKOWN_ERROR", "Unexpected internal error."), //
		NO_AVAILABLE_ACTIVATIONS_FOUND("NO_AVAILABLE_ACTIVATIONS_FOUND", "No available activations found."), //
		CANNOT_READ_ACTIVATION_FILE("CANNOT_READ_ACTIVATION_FILE", "Cannot read activation file"), //
		INVALID_SERIAL_FOR_EDITION("INVALID_SERIAL_FOR_EDITION", "Invalid serial for this edition"), //
		INSTALLED_EDITION_ID_NOT_FOUND("INSTALLED_EDITION_ID_NOT_FOUND", "Installed edition id not found"),
		NOT_AVAILABLE_EDITION("NOT_AVAILABLE_EDITION", "Installed edition and activation don't match"), //
		INVALID_START_N_ENDA_ACT_CODE("INVALID_START_N_ENDA_ACT_CODE", "Invalid start/end activation code tokens"),
		ERROR("ERROR", "Error occurred.");

		/**
		 * The constructor turns a null code into "" and then asserts it is not blank, so every
		 * constant must supply a real code.
		 */
		public final String code;
		public final String label;

		ActFileValidation(String code, String label) {
			this.code = StringUtils.defaultString(code);
			this.label = StringUtils.defaultString(label);
			Assert.isTrue(StringUtils.isNotBlank(this.code));
		}

		@Override
		public String toString() {
			return new StringBuilder("ActivationFileValidation").append(" ").append(code).append(" ").append("'").append(label)
					.append("'").toString();
		}

		/**
		 * Pairs this validation with an expiration date, which may be null.
		 */
		public ActivationFileSavingResult createSavingResult(Date expDate) {
			return new ActivationFileSavingResult(this, expDate);
		}
	}

	/**
	 * Tuple storing a validation and the expiration date
	 */
	public static final class ActivationFileSavingResult {
		public final ActFileValidation type;
		public final Date expDate;

		private ActivationFileSavingResult(ActFileValidation type, Date expDate) {
			this.type = type;
			this.expDate = expDate;
		}

		@Override
		public String toString() {
			return new StringBuilder("ActivationFileSavingResult").append(" ").append(type).append(" ")
					.append("expDate=").append(expDate).toString();
		}

	}

	/**
	 * All reads and writes go to file, the working copy; finalFile is only replaced by active.
	 */
	private File file;
	private File finalFile;
	private SerialType serialType;
	private String user;
	private String serial;
	private String checkcodes;
	private Date expirationdate;
	private String plugins;
	private boolean activated;

	private static final Random RND = new Random();
	
	public ActivationFile(final String fileFullName) {
		do {
			// Retries until the name is unused. Math.abs(Integer.MIN_VALUE) stays negative, so a
			// suffix can look like ".T-2147483648".
			file = new File(fileFullName + ".T" + Math.abs(RND.nextInt()));
		} while (file.exists());

		finalFile = new File(fileFullName);
		// Existing content is copied so reload and check can read it without touching the final
		// file. A failed copy is only printed; the working file is then missing, exists() returns
		// false and reload throws.
		if (finalFile.exists()) {
			try {
				FileUtils.copyFile(finalFile, file, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.serialType = SerialType.UNKNOWN;
		this.user = "";
		this.serial = "";
		this.checkcodes = "";
		this.expirationdate = null;
		this.plugins = "";
		this.setActivated(false);
	}

	public boolean exists() {
		if (null != this.file) {
			if (this.file.isFile()) {
				return true;
			}
		}
		return false;
	}

	public boolean delete() {
		return file.delete();
	}

	/**
	 * The final file is deleted first because File.renameTo may fail when the target exists. The
	 * flag is set even if the rename fails, so later active or abort calls return false and leave
	 * the working file in place.
	 */
	public boolean active() {
		if (this.isActivated()) {
			return false;
		}

		this.finalFile.delete();
		boolean renamed = this.file.renameTo(this.finalFile);
		this.setActivated(true);
		return renamed;
	}

	public boolean abort() {
		if (this.isActivated()) {
			return false;
		}

		// Only allowed before activation; afterwards the working file has become the final file
		// and must not be deleted.
		return this.file.delete();
	}

	public String getName() {
		return (file != null ? file.getName() : "");
	}

	/**
	 * Loads the properties of the activation file
	 */
	public void reload() throws IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		StringBuffer buf = new StringBuffer();
		FileInputStream is = null;
		try {
			is = new FileInputStream(this.file);
			buf = new StringBuffer();
			// Reads exactly file.length() bytes one at a time and casts each byte to a char, so
			// multi-byte characters are not decoded.
			for (int i = 0; i < this.file.length(); i++) {
				buf.append((char) is.read());
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		String content = buf.toString();
		// The payload lies between the first and the last '-', e.g. "a-xyz-b" gives "xyz". With no
		// '-' both indexes are -1 and substring throws, which check reports as
		// CANNOT_READ_ACTIVATION_FILE.
		int openIndex = content.indexOf("-");
		int closeIndex = content.lastIndexOf("-");
		content = content.substring(openIndex + 1, closeIndex);
		content = Scrambler.unscramble(content);
		String[] tokenize = StringUtils.split(content, "|");
		// Fields are positional: file code, serial type, user, serial, checkcodes, one skipped
		// token, expiration, one skipped token, plugins, then three trailing tokens. That is
		// twelve tokens, and a missing one throws NoSuchElementException. StringTokenizer drops
		// empty fields, so an empty field shifts every later value.
		StringTokenizer t = new StringTokenizer(content, "|");
		// File code NOT USED
		String token = t.nextToken();
		// SerialType
		token = t.nextToken();
		this.serialType = SerialTypeHelper.getSerialTypeByRequestCode(token);

		token = t.nextToken();
		this.user = token;

		token = t.nextToken();
		this.serial = token;

		token = t.nextToken();
		this.checkcodes = token;

		token = t.nextToken();
		// A missing or unparsable date leaves expirationdate null instead of failing the load.
		try { 
			token = t.nextToken();
			this.expirationdate = Engine.DF.parse(token.trim());
		} catch (Throwable e) {
			this.expirationdate = null;
		}
		if ("".equals("2")) {
			MFDebugHelper.printOutRemove();
			try {
				this.expirationdate = Engine.DF.parse( "2011/05/18" );
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// Plug-ins
		token = t.nextToken();
		this.plugins = t.nextToken();

		// Unused trailing tokens
		token = t.nextToken();
		token = t.nextToken();
		token = t.nextToken();
		
		if (Configuration.DEBUG) {
			Engine.printOutCommand(this.getClass().getSimpleName() + ".reload", false);
			System.err.println(this);
		}
	}

	/**
	 * Overwrites the working file with the given text, encoded with the platform default charset.
	 * The reload afterwards swallows every error, so on bad content the fields keep their previous
	 * values.
	 */
	public void write(final String scrambledCode) throws IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Create the destination folder if missing
		final File activationsDir = this.file.getParentFile();
		if (!activationsDir.isDirectory()) {
			activationsDir.mkdirs();
		}

		if (!exists()) {
			this.file.createNewFile();
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(this.file);
			out.write(scrambledCode.getBytes());
		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}
		}

		// Reloads the properties after saving
		try { this.reload(); } catch (Throwable e) {}
	}

	/**
	 * Runs reload first and then checks in a fixed order: checkcodes, user, serial, serial type,
	 * expiration, plugins. The first failure is returned. User and serial must match exactly,
	 * including case. null means every check passed.
	 */
	public ActFileValidation check(Configuration conf) {

		try {
			this.reload();
		} catch (Throwable e) {
			return ActFileValidation.CANNOT_READ_ACTIVATION_FILE;
		}

		if (!CheckCodeHelper.compareCheckCodes(conf.getGeneratedCheckcodes(), this.getCheckcodes())) {
			return ActFileValidation.INVALID_CHECKCODE;
		}

		if (!conf.getUser().equals(this.getUser())) {
			return ActFileValidation.INVALID_USER;
		}

		if (!conf.getSerial().equals(this.getSerial())) {
			return ActFileValidation.INVALID_SERIAL;
		}
		
		if (this.getSerialType()!=conf.getSerialType()) {
			return ActFileValidation.MISMATCH_SERIAL_TYPES;
		}

		if (conf.hasExpiredSettingDate(this.getExpirationdate())) {
			return ActFileValidation.EXPIRED;
		}
		
		// Returns whatever non-null validation the configuration reports for the plugin list.
		ActFileValidation setPluginCheck = conf.setPluginsWithChecking(this.getPlugins());
		if (setPluginCheck!=null) {
			return setPluginCheck;
		}
		
		// null: all checks passed
		return null;
	}

	private boolean isActivated() {
		return activated;
	}
	private void setActivated(boolean activated) {
		this.activated = activated;
	}

	public String getPlugins() {
		return plugins;
	}

	public String getCheckcodes() {
		return checkcodes;
	}

	public SerialType getSerialType() {
		return serialType;
	}

	public Date getExpirationdate() {
		return expirationdate;
	}

	public String getSerial() {
		return serial;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Returns "" on failure so that toString never throws.
	 */
	private String getCanonicalFilePath() {
		try {
			return this.file.getCanonicalPath();
		} catch (Throwable e) {
			return "";
		}
	}

	@Override
	public String toString() {
		final String simpleName = this.getClass().getSimpleName();
		StringBuffer sb = new StringBuffer("");
		// Printed by reload when Configuration.DEBUG is set.
		sb.append(">" + simpleName + ".File..............:'" + this.getCanonicalFilePath() + "' (" + (this.exists() ? "exists" : "not exist") + ")" + "\n" );
		sb.append(">" + simpleName + ".SerialType........:'" + this.serialType + "'" + "\n");
		sb.append(">" + simpleName + ".User..............:'" + this.user + "'" + "\n");
		sb.append(">" + simpleName + ".Serial............:'" + this.serial + "'" + "\n");
		sb.append(">" + simpleName + ".CheckCodes........:'" + this.checkcodes + "'" + "\n");
		sb.append(">" + simpleName + ".Plugins...........:'" + this.plugins + "'" + "\n");
		sb.append(">" + simpleName + ".Exp.Date..........:'" + (this.expirationdate!=null ? Engine.DF.format(this.expirationdate) : "")  + "'");
		return sb.toString();
	}
}
