/*
 * Typed view of a Locale element that reports whether it is the default locale.
 */
package com.cyderex.ide.model;

/**
 * The locale: element <Locale> of the web project model.
 */
public interface ILocale extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Locale";

	boolean isDefaultLocale();
}
