/*
 * Plugin singleton that sets up the embedded Derby home at start and serves database settings
 * gathered from the dbTypes extension point. getDBConfig turns each dbType element into a DBType
 * held in one DBConfig, and getMetaDataProviderClasspath collects file locations of the
 * contributing bundles; both are built on first call and then cached on the instance. getDialect
 * instantiates the Hibernate dialect a type names, and logException writes errors to the workspace
 * log.
 */
package com.cyderex.commons.db;

import com.cyderex.commons.db.config.IDBConfig;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.db.internal.config.DBConfig;
import com.cyderex.commons.db.internal.config.DBType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.datalocation.Location;
import org.hibernate.dialect.Dialect;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The main plugin class to be used in the desktop.
 */
public class DBPlugin extends Plugin
{
	/**
	 * Plugin Id.
	 */
	public static final String PLUGIN_ID = "com.cyderex.commons.db";
	
	/**
	 * Set by the constructor and cleared in stop, so getDefault returns null before the framework
	 * creates the plugin and after it stops.
	 */
	private static DBPlugin plugin;

	private DBConfig dbConfig;
	private String metaDataProviderClasspath;

	public DBPlugin()
	{
		plugin = this;
	}
	
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		
		// Derby reads derby.system.home when the engine boots, so setting it here points any later
		// embedded database at a derby folder under this plugin's state location.
		File stateLocationDir = getDefault().getStateLocation().toFile();
		File derbyDir = new File(stateLocationDir, "derby");
		System.setProperty("derby.system.home", derbyDir.getAbsolutePath());	
	}

	public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the singleton instance.
	 */
	public static DBPlugin getDefault()
	{
		return plugin;
	}
	
	/**
	 * Synchronized so concurrent first callers build the config once. A missing extension point
	 * yields an empty config; only elements named dbType count, and a later type with the same
	 * name replaces an earlier one.
	 */
	public synchronized IDBConfig getDBConfig() {
		if(dbConfig == null) {
			dbConfig = new DBConfig();
			
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("com.cyderex.commons.db.dbTypes");
			if(point != null) {
				IExtension[] extensions = point.getExtensions();
				for(int i=0; i<extensions.length; i++) {
					IConfigurationElement[] elems = extensions[i].getConfigurationElements();
					for(int j=0; j<elems.length; j++) {
						if("dbType".equals(elems[j].getName())) {
							dbConfig.addDBType(new DBType(elems[j]));
						}
					}
				}
			}
		}
		return dbConfig;
	}

    /**
     * Visits each contributing bundle once by name and joins the found paths with semicolons. The
     * result is cached even when empty, since joining an empty list gives an empty, non-null
     * string, so later calls never rescan.
     */
    public synchronized String getMetaDataProviderClasspath()
    {
    	if(metaDataProviderClasspath == null)
    	{
	        Set contributorNames = new HashSet();
	        List entries = new ArrayList();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint("com.cyderex.commons.db.dbTypes");
			if(point != null)
			{
				IExtension[] extensions = point.getExtensions();
				for(int i=0; i<extensions.length; i++)
				{
					IConfigurationElement[] elems = extensions[i].getConfigurationElements();
					for(int j=0; j<elems.length; j++)
					{
						String contributorName = elems[j].getContributor().getName();
						if(!contributorNames.contains(contributorName))
						{
							contributorNames.add(contributorName);
							Bundle bundle = Platform.getBundle(contributorName);
							if(bundle != null)
							{
								// A .classpath entry in the bundle means a source project layout,
								// so its compiled output folder is used; otherwise the bundle root
								// itself is.
								URL classpathURL = bundle.getEntry(".classpath"); 
								if(classpathURL != null)
								{
									SAXReader r = new SAXReader();
									// external entities are never resolved
									r.setEntityResolver(new EntityResolver()
									{
										public InputSource resolveEntity(String publicId, String systemId)
										{
											return new InputSource(new StringReader(""));
										}
									});
									InputStream is = null;
									try
									{
										is = classpathURL.openStream();
										Document doc = r.read(is);
										// The XPath value is empty when no output entry exists,
										// and then nothing is added for this bundle.
										String outputPath = doc.valueOf("/classpath/classpathentry[@kind = 'output']/@path");
										if(!outputPath.equals(""))
										{
											URL url = FileLocator.resolve(
												bundle.getEntry(outputPath));
											File file = new File(url.getFile());
											if(file.exists())
											{
												entries.add(file.getAbsolutePath());
											}
										}
									}
									catch(IOException e)
									{
										//TODO log message
									}
									catch(DocumentException e)
									{
										//TODO log message
									}
								}
								else
								{
									try
									{
										URL url = FileLocator.resolve(bundle.getEntry("/"));
										File file = new File(url.getFile());
										if(file.exists())
										{
											entries.add(file.getAbsolutePath());
										}
										else
										{
											String urlString = url.toString();
											if(urlString.startsWith("jar:file:") && urlString.endsWith("!/"))
											{
												// Strips the 9-character jar:file: prefix and the
												// trailing !/, e.g. jar:file:/opt/plugins/x.jar!/
												// becomes /opt/plugins/x.jar.
												urlString = urlString.substring(9, urlString.length() - 2);												
												file = new File(urlString);
												if(file.exists())
												{
													entries.add(file.getAbsolutePath());
												}
											}
										}
									}
									catch(IOException e)
									{
										//TODO log message
									}
								}
							}
						}
					}
				}
			}
			metaDataProviderClasspath = StringUtils.join(entries, ";");
    	}
    	return metaDataProviderClasspath;
    }

	/**
	 * Uses the install location's URL path with drivers appended directly, no separator added;
	 * without an install location it falls back to the user home plus the platform separator and
	 * drivers.
	 */
	public String getDriverLocationPath()
	{
		Location loc = Platform.getInstallLocation();
		if(loc != null)
		{
			return new StringBuffer()
				.append(loc.getURL().getPath()).append("drivers").toString();
		}
		return new StringBuffer()
				.append(System.getProperty(SystemUtils.USER_HOME))
				.append(SystemUtils.FILE_SEPARATOR).append("drivers").toString();
	}

	/**
	 * Utility method writing <code><tt>e</tt></code> into the Eclipse log.
	 * 
	 * @param e
	 *            Throwable whose stack trace message is to log
	 * 
	 * @param message
	 *            Message to add to log entry
	 */
	public static void logException(Throwable e, String message, String pluginId)
	{
		// Unwraps a reflective call failure so the logged cause is the exception the invoked code
		// threw.
		if (e instanceof InvocationTargetException)
		{
			e = ((InvocationTargetException) e).getTargetException();
		}
		IStatus status = null;
		// A CoreException already carries a status, which is logged as is, so the message argument
		// is ignored for it.
		if (e instanceof CoreException)
		{
			status = ((CoreException) e).getStatus();
		}
		else
		{
			// The message falls back from the argument to the exception's message to its toString,
			// so the status never gets a null message.
			if (message == null)
			{
				message = e.getMessage();
			}

			if (message == null)
			{
				message = e.toString();
			}

			status = new Status(IStatus.ERROR, pluginId, 0, message, e);
		}

		// Goes to the resources plugin's log, not this plugin's own.
		ResourcesPlugin.getPlugin().getLog().log(status);
	}

	/**
	 * Loads the class by name and calls its no-argument constructor; any failure, including a
	 * missing class or one that is not a Dialect, is wrapped in a DBException naming the type.
	 */
	public Dialect getDialect(IDBType dbType) throws DBException
	{
		try
		{
			String dialectClass = dbType.getSQLDialectClass();
			Class clazz = Class.forName(dialectClass);
			return (Dialect)clazz.newInstance();
		}
		catch ( Exception e ) 
		{
			throw new DBException(
				new StringBuffer()
				.append("Unable to load the SQL dialect class of ")
				.append(dbType.getName()).append(" database").toString(), e);
		}
	}
}
