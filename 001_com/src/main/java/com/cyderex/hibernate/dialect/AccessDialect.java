/*
 * Hibernate dialect that maps JDBC types to the column types registered here and sets default
 * properties of fetch depth 2 and batch size 15. It also supplies the sequence, current-timestamp
 * and limit-binding syntax. Outer joins are built by AccessJoinFragment, which leaves
 * CLOSE_BRACKET markers in the SQL. transformSelectString later turns each marker into a closing
 * parenthesis and adds the matching opening ones right after "from".
 */
package com.cyderex.hibernate.dialect;

import java.sql.Types;

import org.apache.commons.lang.StringUtils;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.Dialect;
import org.hibernate.sql.JoinFragment;

public class AccessDialect extends Dialect {

	public static final String CLOSE_BRACKET = "$$CLOSE_BRACKET$$";

	static final String DEFAULT_BATCH_SIZE = "15";

	static final String NO_BATCH = "0";

	public AccessDialect() {
		super();
		registerColumnType(Types.CHAR, "varchar($l)");
		// VARCHAR up to 255 characters maps to varchar($l), while CHAR maps to varchar of the
		// requested length at any size.
		registerColumnType(Types.VARCHAR, 255, "varchar($l)");
		registerColumnType(Types.LONGVARCHAR, "longvarchar");
		registerColumnType(Types.NUMERIC, "numeric($p,$s)");
		registerColumnType(Types.BOOLEAN, "boolean");
		registerColumnType(Types.BIGINT, "NUMERIC(19,0)");
		registerColumnType(Types.TINYINT, "smallint");
		registerColumnType(Types.SMALLINT, "smallint");
		registerColumnType(Types.INTEGER, "integer");
		registerColumnType(Types.REAL, "real");
		registerColumnType(Types.DOUBLE, "double");
		registerColumnType(Types.VARBINARY, 255 * 2, "varbinary");
		registerColumnType(Types.TIMESTAMP, "timestamp");
		registerColumnType(Types.OTHER, "currency");
		registerColumnType(Types.OTHER, "ole");
		registerColumnType(Types.JAVA_OBJECT, "java_object");
		getDefaultProperties().setProperty(Environment.MAX_FETCH_DEPTH, "2");
		getDefaultProperties().setProperty(Environment.STATEMENT_BATCH_SIZE, DEFAULT_BATCH_SIZE);
	}

	@Override
	public String getAddColumnString() {
		return "add column";
	}

	@Override
	public boolean bindLimitParametersInReverseOrder() {
		return true;
	}

	@Override
	public String getCreateSequenceString(String sequenceName) {
		// Example: getCreateSequenceString("seq") returns "create sequence seq start with 1", and
		// getSequenceNextValString("seq") returns "?nextval('seq')".
		return new StringBuffer("create sequence ").append(sequenceName).append(" start with 1").toString();
	}

	@Override
	public String getCurrentTimestampSelectString() {
		return "?now()";
	}

	@Override
	public String getDropForeignKeyString() {
		// Schema tools that need to drop a foreign key fail here with
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("No drop foreign key syntax supported by HxttAccessDialect");
	}

	@Override
	public String getDropSequenceString(String sequenceName) {
		return new StringBuffer("drop sequence ").append(sequenceName).toString();
	}

	@Override
	public String getSequenceNextValString(String sequenceName) {
		return new StringBuffer("?").append(getSelectSequenceNextValString(sequenceName)).toString();
	}

	@Override
	public String getSelectSequenceNextValString(String sequenceName) {
		return new StringBuffer("nextval('").append(sequenceName).append("')").toString();
	}

	@Override
	public boolean isCurrentTimestampSelectStringCallable() {
		return false;
	}

	@Override
	public boolean qualifyIndexName() {
		return false;
	}

	@Override
	public boolean supportsCurrentTimestampSelection() {
		return true;
	}

	@Override
	public boolean supportsIfExistsBeforeTableName() {
		return true;
	}

	@Override
	public boolean supportsUnionAll() {
		return true;
	}

	@Override
	public boolean supportsSequences() {
		return true;
	}

	@Override
	public JoinFragment createOuterJoinFragment() {
		return new AccessJoinFragment();
	}

	@Override
	public String transformSelectString(String select) {
		// Opens one bracket after "from" for each join AccessJoinFragment closed.
		int joins = StringUtils.countMatches(select, CLOSE_BRACKET);
		if (joins == 0) {
			return select;
		}
		// Example: "select a from t1 left join t2 on x$$CLOSE_BRACKET$$ left join t3 on
		// y$$CLOSE_BRACKET$$" has two markers and becomes "select a from ((t1 left join t2 on x)
		// left join t3 on y)". The search is case-insensitive, but the split is made on the
		// original string, so its case is kept.
		int from = select.toLowerCase().indexOf(" from ") + " from ".length();
		return new StringBuffer(select.substring(0, from)).append(StringUtils.repeat("(", joins))
				.append(StringUtils.replace(select.substring(from), CLOSE_BRACKET, ")")).toString();
	}

}
