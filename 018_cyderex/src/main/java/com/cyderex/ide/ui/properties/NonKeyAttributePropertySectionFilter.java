/*
 * Reuses KeyAttributePropertySectionFilter unchanged, except that its constructor receives false.
 */
package com.cyderex.ide.ui.properties;

public class NonKeyAttributePropertySectionFilter extends
		KeyAttributePropertySectionFilter {

	public NonKeyAttributePropertySectionFilter() {
		super(false);
	}

}
