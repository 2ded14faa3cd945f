/*
 * Holds one SQL string, set in the constructor, and returns it unchanged.
 */
package com.cyderex.commons.db.metadata;

public class SQLDefinition implements ISQLDefinition {
	
	private String sql;
	
	public SQLDefinition(String sql) {
		this.sql = sql;
	}

	public String getSQL() {
		return this.sql;
	}
}
