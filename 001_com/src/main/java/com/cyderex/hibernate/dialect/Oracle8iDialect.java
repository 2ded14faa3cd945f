/*
 * Extends the inherited date-time mappings so that JDBC DATE and TIME columns both map to Oracle
 * date.
 */
package com.cyderex.hibernate.dialect;

import java.sql.Types;

public class Oracle8iDialect extends org.hibernate.dialect.Oracle8iDialect {

	@Override
	protected void registerDateTimeTypeMappings() {
		super.registerDateTimeTypeMappings();
		registerColumnType(Types.DATE, "date");
		registerColumnType(Types.TIME, "date");
	}
}
