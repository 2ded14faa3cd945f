/*
 * Read-only description of one form field and the form unit that owns it.
 */
package com.cyderex.rtx;

/**
 * A field of a form unit.
 */
public interface RTXFormUnitField {

	String getId();

	String getName();

	String getType();

	boolean isLocalized();

	RTXFormUnitService getUnitService();

	String getIndexedListProperty();
}
