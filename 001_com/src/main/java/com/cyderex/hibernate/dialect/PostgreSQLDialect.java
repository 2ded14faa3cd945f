/*
 * Removes the dialect's open and close quote characters from the table and column names before the
 * inherited code builds the identity select, so quoted mappings produce unquoted names.
 */
package com.cyderex.hibernate.dialect;

import org.apache.commons.lang.StringUtils;

public class PostgreSQLDialect extends org.hibernate.dialect.PostgreSQLDialect {

	@Override
	public String getIdentitySelectString(String table, String column, int type) {
		table = StringUtils.remove(table, openQuote());
		table = StringUtils.remove(table, closeQuote());
		column = StringUtils.remove(column, openQuote());
		column = StringUtils.remove(column, closeQuote());
		return super.getIdentitySelectString(table, column, type);
	}
}
