/*
 * Advanced database mapping section for configurations, built with the parent flag true.
 */
package com.cyderex.ide.ui.properties;

public class DatabaseConfigurationAdvancedMappingPropertySection extends AbstractDatabaseAdvancedMappingPropertySection {

	public DatabaseConfigurationAdvancedMappingPropertySection() {
		super(true);
	}
	
}
