/*
 * Name-keyed access to the values of one list row.
 */
package com.cyderex.rtx.validation;

/**
 * A row bean of a list form whose values are read and written by name.
 */
public interface RTXNestedFormBean {

	Object getValue(String name);

	void setValue(String name, Object value);
}
