/*
 * Reads and writes a single featureVersion entry in a properties file whose path comes from
 * Configuration.getVersionFileName(), and loads it once on construction. read() loads the entry
 * through setVersion(), which trims and turns null into "". write() stores it back and, in DEBUG
 * mode, prints toString().
 */
package com.cyderex.commons.startup.internal.data;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class VersionFile
{
	public final static String FILE_NAME = "Version.properties"; //$NON-NLS-1$

	public final static int READ_RESULT_KO = -1;

	public final static int READ_RESULT_OK = 0;

	private File file;

	private String version;

	public VersionFile()
	{
		file = new File(Configuration.getVersionFileName());
		read();
	}

	public int read()
	{
		// Resetting first means a missing or unreadable file leaves an empty version. Opening a
		// missing file throws, and that is reported as KO.
		setVersion(""); //$NON-NLS-1$
		FileInputStream inStream = null;
		try
		{
			inStream = new FileInputStream(file);
			Properties prop = new Properties();
			prop.load(inStream);
			// A file without featureVersion still returns READ_RESULT_OK, with an empty version.
			setVersion(prop.getProperty("featureVersion")); //$NON-NLS-1$
			if ( ! file.isFile())
				return READ_RESULT_KO;
		}
		catch (Throwable e)
		{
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

	public void write() throws Exception
	{
		// version is never null here because the constructor's read() always sets it through
		// setVersion(). Errors opening or storing the file are thrown to the caller.
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			Properties prop = new Properties();
			prop.setProperty("featureVersion", version); //$NON-NLS-1$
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

	public String getVersion() 
	{
		return version;
	}

	public void setVersion(String version) 
	{
		this.version = StringUtils.defaultIfEmpty(version, "").trim(); //$NON-NLS-1$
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
		return ">" + getClass().getSimpleName() + ".File......= '" +  //$NON-NLS-1$ //$NON-NLS-2$
			getCanonicalFilePath() +
			"'\n" +  //$NON-NLS-1$
			">" + getClass().getSimpleName() + ".Version...= '" +  //$NON-NLS-1$ //$NON-NLS-2$
			getVersion() +
			"'"; //$NON-NLS-1$
	}

}
