package com.cyderex.commons.transform.groovy;

import java.io.File;
import java.util.Map;

import org.dom4j.Element;

/**
 * Provides custom resources for a Groovy template.
 */
public interface IGroovyTagProvider {

	/**
	 * Checks whether a XML namespace is handled by this resolver.
	 * 
	 * @param namespaceUri
	 *          the namespace to check
	 */
	public default boolean isProvidedTagNamespace(String namespaceUri) {
		return false;
	}

	/**
	 * Returns the script file for a start tag
	 * 
	 * @param tag
	 *          the name of a start tag.
	 */
	public File getStartTagFile(String tag);

	/**
	 * Returns the script file for an end tag
	 * 
	 * @param tagName
	 *          the name of an end tag.
	 */
	public File getEndTagFile(String tagName);

	/**
	 * Returns the configuration element for a tag.
	 * 
	 * @param tag
	 *          the HTML/XML tag name or just a name.
	 */
	public Element getConfig(String tag);
	
	/**
	 * Initializes the variables available when expanding tags.
	 */
	public default void initExpandVars(Map<String, Object> vars) {
	}

	/**
	 * Initializes the provider with the invocation parameters, before any lookup.
	 */
	public default void init(Map params) {
	}
	
}
