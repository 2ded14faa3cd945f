/*
 * Keeps a name, password and serial in a properties file whose path comes from
 * Configuration.getSerialFileName(), and loads it once on construction. read() fills the fields
 * through the trimming setters, and write() stores them back with the password passed through
 * encrypt(). getCredentialsInfo() returns the fields as a CredentialsInfo.
 */
package com.cyderex.commons.startup.internal.data;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public final class CredentialsFile
{
	public final static int READ_RESULT_KO = -1;

	public final static int READ_RESULT_OK = 0;

	private File file;

	private String fName;

	private String fPassword;

	private String fSerial;

	public CredentialsFile()
	{
		file = new File(Configuration.getSerialFileName());
		read();
	}

	public int read()
	{
		// Clearing first means a missing file leaves all three fields empty instead of keeping
		// values from an earlier read.
		setName("");
		setPassword("");
		setSerial("");
		FileInputStream inStream = null;
		try
		{
			if ( !file.isFile())
				return READ_RESULT_KO;
			inStream = new FileInputStream(file);
			Properties prop = new Properties();
			prop.load(inStream);
			String name = setName(prop.getProperty("Name")); //$NON-NLS-1$
			setPassword(decrypt(prop.getProperty("Password"))); //$NON-NLS-1$
			String serial = setSerial(prop.getProperty("Serial")); //$NON-NLS-1$
			// Password may be empty. Only a blank name or serial, after trimming, makes the read
			// fail, and the fields still keep what was loaded.
			if (Strings.isNullOrEmpty(name) || Strings.isNullOrEmpty(serial))
			{
				return READ_RESULT_KO;
			}
		}
		catch (Throwable e)
		{
			// Any load or decode failure is logged and reported as KO instead of being thrown.
			Logs.logError(e, null);
			return READ_RESULT_KO;
		}
		finally
		{
			try
			{
				if (inStream != null)
					inStream.close();
			}
			catch (Throwable e)
			{
				//Ignore
			}
		}
		return READ_RESULT_OK;
	}

	/**
	 * Unlike read(), errors from opening or storing the file are thrown. The fields are never null
	 * here because the constructor's read() sets them through the setters, and
	 * Properties.setProperty rejects null values.
	 */
	public void write() throws Exception
	{
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			Properties prop = new Properties();
			prop.setProperty("Name", fName); //$NON-NLS-1$
			prop.setProperty("Password", encrypt(fPassword)); //$NON-NLS-1$
			prop.setProperty("Serial", fSerial); //$NON-NLS-1$
			prop.store (out, null);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Throwable ioe)
			{
				//Ignore
			}

			if(Configuration.DEBUG)
			{
				Engine.printOutCommand(getClass().getSimpleName() + ".write", false); //$NON-NLS-1$
				System.err.println(this);
			}
		}
	}

	public CredentialsInfo getCredentialsInfo()
	{
		return new CredentialsInfo(fName, fPassword, fSerial);
	}

	/**
	 * Null or empty input becomes "" and whitespace is trimmed, so "  abc " is stored and returned
	 * as "abc". read() tests the returned value for emptiness.
	 */
	public String setName(String name)
	{
		fName = StringUtils.defaultIfEmpty(name, "").trim(); //$NON-NLS-1$
		return fName;
	}

	public String setPassword(String password)
	{
		fPassword = StringUtils.defaultIfEmpty(password, "").trim(); //$NON-NLS-1$
		return fPassword;
	}

	public String setSerial(String serial)
	{
		fSerial = StringUtils.defaultIfEmpty(serial, "").trim(); //$NON-NLS-1$
		return fSerial;
	}

	private String getCanonicalFilePath()
	{
		try
		{
			return file.getCanonicalPath();
		}
		catch (Throwable e)
		{
			return ""; //$NON-NLS-1$
		}
	}

	@Override
	public String toString()
	{
		return ">" + getClass().getSimpleName() + ".File.................= '" +  //$NON-NLS-1$ //$NON-NLS-2$
			getCanonicalFilePath() +
			"'\n" +  //$NON-NLS-1$
			">" + getClass().getSimpleName() + ".CredentialsInfo......= '" +  //$NON-NLS-1$ //$NON-NLS-2$
			getCredentialsInfo() +
			"'"; //$NON-NLS-1$
	}

	/**
	 * Encodes the UTF-8 bytes as chunked, non-URL-safe Base64. decrypt() reverses it, and read()
	 * then trims the result.
	 */
	private static final String encrypt(String input) {
		return new String(Base64.encodeBase64(input.getBytes(Charsets.UTF_8),
				true, false), Charsets.UTF_8);
	}

	private static final String decrypt(String input) {
		return new String(Base64.decodeBase64(input), Charsets.UTF_8);
	}

}
