/*
 * Typed page that adds four flags to IGenericPage: top-level, content, default and home page.
 */
package com.cyderex.ide.model;

/**
 * The page: element <Page> of the web project model.
 */
public interface IPage extends IGenericPage {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Page";

	boolean isTopLevelPage();

	boolean isContentPage();

	boolean isDefaultPage();

	boolean isHomePage();
}
