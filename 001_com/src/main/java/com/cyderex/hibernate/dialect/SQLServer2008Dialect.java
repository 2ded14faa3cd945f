/*
 * Replaces the inherited column mappings with Unicode nvarchar and nchar types and max-sized
 * variable types, and registers the same varchar(MAX)-based safe_cast function used for SQL Server
 * 2005.
 */
package com.cyderex.hibernate.dialect;

import java.sql.Types;

import com.cyderex.hibernate.function.SafeCastFunction;

import org.hibernate.Hibernate;
import org.hibernate.engine.SessionFactoryImplementor;

public class SQLServer2008Dialect extends org.hibernate.dialect.SQLServer2008Dialect {

	private static SafeCastFunction SAFE_CAST_FUNCTION = new SafeCastFunction(true) {

		@Override
		protected String getSQLType(SessionFactoryImplementor factory) {
			return "varchar(MAX)";
		}
	};

	public SQLServer2008Dialect() {
		registerColumnType(Types.BIGINT, "bigint");
		registerColumnType(Types.BIT, "bit");
		registerColumnType(Types.CHAR, "nchar(1)");
		// Lengths up to 4000 use nvarchar($l), and the entry with no length is the fallback, so a
		// VARCHAR of length 5000 becomes nvarchar(max).
		registerColumnType(Types.VARCHAR, 4000, "nvarchar($l)");
		registerColumnType(Types.VARCHAR, "nvarchar(max)");
		registerColumnType(Types.VARBINARY, 4000, "varbinary($l)");
		registerColumnType(Types.VARBINARY, "varbinary(max)");
		registerColumnType(Types.BLOB, "varbinary(max)");
		registerColumnType(Types.CLOB, "nvarchar(max)");
		registerColumnType(Types.NVARCHAR, 4000, "nvarchar($l)");
		registerColumnType(Types.NVARCHAR, "nvarchar(max)");

		// Lets the JDBC N-type codes resolve to Hibernate's character, text, string and clob
		// types.
		registerHibernateType(Types.NCHAR, Hibernate.CHARACTER.getName());
		registerHibernateType(Types.LONGNVARCHAR, Hibernate.TEXT.getName());
		registerHibernateType(Types.NVARCHAR, Hibernate.STRING.getName());
		registerHibernateType(Types.NCLOB, Hibernate.CLOB.getName());

		registerFunction("safe_cast", SAFE_CAST_FUNCTION);
	}
}
