/*
 * Database mapping section for configurations, built with the parent flag true.
 */
package com.cyderex.ide.ui.properties;

public class DatabaseConfigurationMappingPropertySection extends AbstractDatabaseMappingPropertySection {

	public DatabaseConfigurationMappingPropertySection() {
		super(true);
	}

}
