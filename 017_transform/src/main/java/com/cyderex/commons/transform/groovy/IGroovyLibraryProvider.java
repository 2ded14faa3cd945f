package com.cyderex.commons.transform.groovy;

import java.io.InputStream;

/**
 * A loader for groovy libraries.
 */
public interface IGroovyLibraryProvider {

	/**
	 * Reads the content of a groovy-library (for example a groovy macro)
	 * and returns it to the caller.
	 * 
	 * @param name
	 *            the class identifier or the relative path of the groovy
	 *            resource to load
	 * @return an input-stream with the library source
	 */
	InputStream getLibrarySource(String name);

}
