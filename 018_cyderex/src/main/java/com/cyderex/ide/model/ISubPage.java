/*
 * Layout sub page, an IAbstractPage that nests further sub pages and lists its outgoing links.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The sub page: element <layout:SubPage> of the web project model.
 */
public interface ISubPage extends IAbstractPage {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:SubPage";

	List<ISubPage> getSubPageList();

	List<ILink> getOutgoingLinkList();
}
