/*
 * Database mapping section built with the parent's constructor flag set to false.
 */
package com.cyderex.ide.ui.properties;

public class DatabaseMappingPropertySection extends AbstractDatabaseMappingPropertySection {

	public DatabaseMappingPropertySection() {
		super(false);
	}
	
}
