package com.cyderex.commons.db.config;

import java.util.Set;

/**
 * Interface of a supported database definition.
 */
public interface IDBType extends Comparable
{
	/**
	 * The name is the key DBConfig stores and finds the type under. DBType orders and compares
	 * types by this name alone, as required by Comparable.
	 */
	String getName();

	/**
	 * @return The name of the Java class name for the JDBC driver of the type.
	 */
	String getDriverClass();

	/**
	 * @return The names of the files containing the implementation libraries 
	 * for the type.
	 */
	String getDriverFileNames();

	/**
	 * @return The sample JDBC driver specific connection URL for the type.
	 */
	String getSampleURL();
		
	/**
	 * @return the Java class name of the metadata provider implementation 
	 * that can be used for the type.
	 */
	String getMetaDataProviderClass();

	/**
	 * @return the Java class name of the Hibernate SQL dialect 
	 * to be used for the type.
	 */
	String getSQLDialectClass();

	/**
	 * @return if the style of the SQL syntax items (i.e. SQL reserved keywords) 
	 * is in upper case (or lower case) 
	 */
	boolean isUpperCaseStyle();
	
	/**
	 * @return the upper-case names of the system columns of the type.
	 */
	Set getSystemColumnNames();

	/**
	 * @return the table persister class to be used for blobs, 
	 * or null if none is configured.
	 */
	String getBlobPersisterClass();

	/**
	 * @return the table persister class to be used for clobs, 
	 * or null if none is configured.
	 */
	String getClobPersisterClass();

	/**
	 * SQL templates where ?1 stands for the value to format. DBType defaults each one to plain
	 * "?1", which leaves the value unformatted. The same default is used for
	 * getExtractTimeFunction, while getIntervalToSecondsFunction defaults to
	 * "interval_to_seconds(?1,?2)".
	 */
	String getFormatNumberFunction();
	String getFormatDateFunction();
	String getFormatTimeFunction();
	String getFormatTimestampFunction();

	/**
	 * @return The string template representing the SQL expression that computes 
	 * the number of seconds between the two DTS types given as first two parameters 
	 * or as per the <i>template notation</i> <i>?1</i> and <i>?2</i>.
	 */
    String getIntervalToSecondsFunction();
    
	/**
	 * @return The string template representing the SQL expression that extracts 
	 * the time part of a DTS type given as first parameter or  
	 * as per the <i>template notation</i> <i>?1</i>.
	 */
    String getExtractTimeFunction();

    /**
     * @return the maximum allowed length for a column or table name.
     */
    int getNameMaxLength();
    
    /**
     * @return the maximum allowed length for a constraint name.
     */
    int getConstraintNameMaxLength();
    
    /**
     * @return the maximum allowed cardinality for IN clauses.
     */
    int getInClauseMaxCardinality();
    
    /**
     * @return the Quartz delegate class.
     */
    String getQuartzDelegateClass();

    /**
     * @return the Quartz SQL creation script file name.
     */
    String getQuartzSQLFileName();
    
    /**
     * @return is correct to create an index on the columns  
     * of a relationship that are involved in foreign keys 
     */
    boolean generateIndexOnForeignKey();
}
