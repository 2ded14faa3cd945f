/*
 * Advanced database mapping section whose parent constructor receives the flag false.
 */
package com.cyderex.ide.ui.properties;

public class DatabaseAdvancedMappingPropertySection extends AbstractDatabaseAdvancedMappingPropertySection {

	public DatabaseAdvancedMappingPropertySection() {
		super(false);
	}
	
}
