/*
 * Maps each selected object to its runtime class; a null object throws NullPointerException.
 */
package com.cyderex.commons.mf.ui.views.properties.tabbed;

/**
 * Type mapper whose default maps an object to its own class.
 */
public abstract class AbstractTypeMapper implements ITypeMapper {

	@Override
	public Class mapType(Object object) {
		return object.getClass();
	}
}
