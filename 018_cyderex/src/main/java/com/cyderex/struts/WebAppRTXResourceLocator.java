package com.cyderex.struts;

import com.cyderex.rtx.RTXResourceLocator;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;

/**
 * Resource locator to get the input stream to load a descriptor resources.
 */
public class WebAppRTXResourceLocator implements RTXResourceLocator {
	private ServletContext servletContext;
	private boolean loadFromClassLoader = false;

	/**
	 * Constructor
	 * @param servletContext
	 */
	public WebAppRTXResourceLocator(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * setLoadFromClassLoader
	 * @param loadFromClassLoader
	 */
	public void setLoadFromClassLoader(boolean loadFromClassLoader) {
		this.loadFromClassLoader = loadFromClassLoader;
	}

	/**
	 * {@inheritDoc}
	 * @see com.cyderex.rtx.RTXResourceLocator#getInputStream(java.lang.String)
	 */
	public InputStream getInputStream(String resourcePath) throws IOException {
		InputStream inStream = null;

	    // search for relative resource	
		inStream = this.servletContext.getResourceAsStream(resourcePath);
		if (inStream != null) {
			return inStream;
		}
		
		// search for absolute resource
		inStream = this.servletContext.getResourceAsStream("/" + resourcePath);
		if (inStream != null) {
			return inStream;
		}

		// If allowed, search for relative class path
		if (this.loadFromClassLoader) {
			// A path without a leading "/" resolves relative to this class's package.
			inStream = this.getClass().getResourceAsStream(resourcePath);
			if (inStream == null) {
				// Retry without the leading slash and the WEB-INF/descr prefix
				resourcePath = StringUtils.removeStart(resourcePath, "/");
				// E.g. "WEB-INF/descr/app.xml" is retried as the class path root resource
				// "/app.xml".
				resourcePath = StringUtils.removeStart(resourcePath, "WEB-INF/descr");
				if (!resourcePath.startsWith("/")) {
					resourcePath = "/" + resourcePath;
				}
				inStream = this.getClass().getResourceAsStream(resourcePath);
			}
			
			// May still be null; callers must handle a missing resource.
			return inStream;
		}
		
		return null;
	}

}
