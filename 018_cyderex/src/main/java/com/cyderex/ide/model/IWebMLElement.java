package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;
import java.util.Set;

/**
 * Base interface for all elements of the web project model.
 */
public interface IWebMLElement extends IMFElement {

	/**
	 * The id for this model.
	 */
	String MODEL_ID = "webml";

	/**
	 * Returns the web project (the root element) this element belongs to.
	 */
	IWebProject getWebProject();

	/**
	 * Returns the comment child of this element, or null.
	 */
	IComment getComment();

	/**
	 * Returns the property children of this element.
	 */
	List<IProperty> getPropertyList();

	/**
	 * Returns the elements of the whole model with the given qualified name.
	 */
	Set<IMFElement> getElementsByQName(String qname);
}
