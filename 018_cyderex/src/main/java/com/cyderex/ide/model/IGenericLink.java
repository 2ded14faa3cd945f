/*
 * Shared base of ILink, IOKLink and IKOLink: their parameters plus the element the link targets.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The generic link: common part of several web project model elements.
 */
public interface IGenericLink extends IWebMLElement {

	List<ILinkParameter> getLinkParameterList();

	IWebMLElement getTargetElement();
}
