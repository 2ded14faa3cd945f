package com.cyderex.ide.model;

/**
 * The KO link: element <KOLink> of the web project model.
 */
public interface IKOLink extends IGenericLink {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "KOLink";
}
