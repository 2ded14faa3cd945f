package com.cyderex.commons.mf.ui.views.properties.tabbed;

/**
 * Maps a selected object to the type that section input types are matched against.
 */
public interface ITypeMapper {

	/**
	 * @param object a selected object
	 * @return the type to match the input types of the sections with
	 */
	Class mapType(Object object);
}
