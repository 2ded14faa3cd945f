package com.cyderex.hibernate.dialect;

import org.hibernate.dialect.Oracle10gDialect;

public class Oracle11gDialect extends Oracle10gDialect {

	public Oracle11gDialect() {
		super();
	}

	@Override
	public String getLimitString(String sql, boolean hasOffset) {
		// without an offset, the limited query is wrapped in an outer SELECT *
		sql = super.getLimitString(sql, hasOffset);
		if (!hasOffset) {
			// The extra 20 characters cover the 17 added by "select * from ( " and ")".
			StringBuffer buf = new StringBuffer(sql.length() + 20);
			buf.append("select * from ( ");
			buf.append(sql);
			buf.append(")");
			return buf.toString();
		}
		return sql;
	}
}
