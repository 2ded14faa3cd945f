/*
 * Common navigation for all form elements: each knows its id, the form it belongs to, its bean and
 * its parent.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

/**
 * An element of a submitted form: the form, a field, a group of fields (a row) or a list of
 * rows.
 */
public interface RTXFormElement {

	String getId();

	RTXForm getForm();

	Object getBean();

	RTXFormElement getParentFormElement();

	/** Another element of the form, found from this one by id. */
	RTXFormElement getElementById(String id) throws RTXException;
}
