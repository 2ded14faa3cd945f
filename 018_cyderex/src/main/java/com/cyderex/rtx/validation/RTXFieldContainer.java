/*
 * An element whose children are the fields and nested elements it groups.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

import java.util.List;

/**
 * Form elements holding fields (the form, a row of a list).
 */
public interface RTXFieldContainer extends RTXFormElement {

	List getChildren() throws RTXException;
}
