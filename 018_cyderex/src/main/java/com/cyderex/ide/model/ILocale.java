package com.cyderex.ide.model;

import java.util.List;

/**
 * The locale: element <Locale> of the web project model.
 */
public interface ILocale extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Locale";

	List<IBundleKey> getBundleKeyList();

	boolean isDefaultLocale();
}
