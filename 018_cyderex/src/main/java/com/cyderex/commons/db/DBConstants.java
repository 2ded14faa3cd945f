package com.cyderex.commons.db;

/**
 * Commonly used constants needed for database operations.
 */
public class DBConstants
{
	/**
	 * Placeholder for the SQL schema used to allow for the generated SQL 
	 * statements to be independent from the actual database schema name.
	 */
	public static final String SCHEMA_PLACEHOLDER = "${SCHEMA}";

	/**
	 * Placeholder for generic table prefix used to allow for the generated SQL 
	 * statements to be independent from the table names prefix.
	 */
	public static final String TABLE_PREFIX_PLACEHOLDER = "${TABLE_PREFIX}";

	/**
	 * Placeholder for the quartz table prefix
	 */
	public static final String QTABLE_PREFIX_PLACEHOLDER = "${QTABLE_PREFIX}";


	/**
	 * Default prefix of the tables needed by the 
	 * jobs framework (Quartz).
	 */
	public static final String DEFAULT_JOB_TABLE_PREFIX = "QRTZ_"; 
	/**
	 * Default tables needed by the jobs framework (Quartz).
	 */
	public static final String[] DEFAULT_JOB_TABLES =
		new String[] { 
			"CRON_TRIGGERS", "SIMPLE_TRIGGERS", "BLOB_TRIGGERS",
			"TRIGGER_LISTENERS", "JOB_LISTENERS", "TRIGGERS", 
			"JOB_DETAILS", "FIRED_TRIGGERS", "CALENDARS", 
			"PAUSED_TRIGGER_GRPS", "LOCKS", "SCHEDULER_STATE"
		};
}
