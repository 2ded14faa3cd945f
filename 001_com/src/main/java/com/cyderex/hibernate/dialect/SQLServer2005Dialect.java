/*
 * Registers a safe_cast SQL function whose SafeCastFunction subclass reports varchar(MAX) as its
 * SQL type; a single static instance is built once and shared by every dialect instance.
 */
package com.cyderex.hibernate.dialect;

import com.cyderex.hibernate.function.SafeCastFunction;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.SessionFactoryImplementor;

public class SQLServer2005Dialect extends SQLServerDialect {

	private static SafeCastFunction SAFE_CAST_FUNCTION = new SafeCastFunction(true) {

		@Override
		protected String getSQLType(SessionFactoryImplementor factory) {
			return "varchar(MAX)";
		}
	};

	public SQLServer2005Dialect() {
		registerFunction("safe_cast", SAFE_CAST_FUNCTION);
	}
}
