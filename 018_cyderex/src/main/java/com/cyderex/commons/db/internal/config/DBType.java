/*
 * Builds a database type description from one dbType extension element, reading every attribute
 * once in the constructor and filling a default where one is missing. Plain text attributes become
 * empty strings, persister classes stay null, SQL templates fall back to simple forms and numbers
 * to fixed values. The getters then only hand these fields out. Equality and ordering compare the
 * names only.
 */
package com.cyderex.commons.db.internal.config;

import com.cyderex.commons.db.config.IDBType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Implementation of a supported database definition.
 */
public class DBType extends DBConfigModelElement implements IDBType
{
	private String name;

	private String driverClass;
	private String driverFileNames;
	private String sampleURL;
	
	private String metaDataProviderClass; 
	private String sqlDialectClass;
	private boolean upperCaseStyle;
	private Set systemColumnsNames;
	
	private String blobPersister;
	private String clobPersister;
	
	private String formatNumberFunction;
	private String formatDateFunction;
	private String formatTimeFunction;
	private String formatTimestampFunction;
	private String intervalToSecondsFunction;
	private String extractTimeFunction;
	
	private int nameMaxLength;
	private int constraintNameMaxLength;
	private int inClauseMaxCardinality;
	
	private String quartzDelegateClass;
	private String quartzSQLFileName;
	
	private boolean generateIndexOnForeignKey;
	
	public DBType(IConfigurationElement elem)
	{
		// defaultString turns a missing attribute into an empty string, so name and the other
		// plain text fields are never null.
		name = StringUtils.defaultString(elem.getAttribute("name"));

		driverClass = StringUtils.defaultString(elem.getAttribute("driverClass"));
		driverFileNames = StringUtils.defaultString(elem.getAttribute("driverFileNames"));
		sampleURL = StringUtils.defaultString(elem.getAttribute("sampleURL"));

		metaDataProviderClass = StringUtils.defaultString(elem.getAttribute("metaDataProviderClass"));
		sqlDialectClass = StringUtils.defaultString(elem.getAttribute("sqlDialectClass"));
		// A missing caseStyle counts as upper; only upper in any letter case gives true, so lower
		// or mixed gives false.
		upperCaseStyle = 
			"upper".equalsIgnoreCase(StringUtils.defaultString(elem.getAttribute("caseStyle"), "upper"));
		systemColumnsNames = new HashSet();
		// Upper-cased before splitting on whitespace, so rowid oid becomes the set ROWID, OID; a
		// missing attribute gives an empty set.
		String[] sysColNames =	
			StringUtils.split(StringUtils.defaultString(elem.getAttribute("systemColumnNames"))
				.toUpperCase());
		systemColumnsNames.addAll(Arrays.asList(sysColNames));
		
		// Null, not empty, when the attribute is absent or empty, matching the null-if-none
		// contract of the getters.
		blobPersister = StringUtils.defaultIfEmpty(elem.getAttribute("blobPersisterClass"), null);
		clobPersister = StringUtils.defaultIfEmpty(elem.getAttribute("clobPersisterClass"), null);
		
		// The ?1 default is the template for the bare first parameter, so the template yields that
		// parameter as is.
		formatNumberFunction = StringUtils.defaultIfEmpty(elem.getAttribute("formatNumberFunction"), "?1");
		formatDateFunction = StringUtils.defaultIfEmpty(elem.getAttribute("formatDateFunction"), "?1");
		formatTimeFunction = StringUtils.defaultIfEmpty(elem.getAttribute("formatTimeFunction"), "?1");
		formatTimestampFunction = StringUtils.defaultIfEmpty(elem.getAttribute("formatTimestampFunction"), "?1");
		intervalToSecondsFunction = 
			StringUtils.defaultIfEmpty(
				elem.getAttribute("intervalToSecondsFunction"),
				"interval_to_seconds(?1,?2)");
		extractTimeFunction = StringUtils.defaultIfEmpty(elem.getAttribute("extractTimeFunction"), "?1");
		
		// toInt gives the default when the attribute is missing or not an integer, e.g. 30 for
		// abc.
		nameMaxLength = NumberUtils.toInt(elem.getAttribute("nameMaxLength"), 30);
		constraintNameMaxLength = NumberUtils.toInt(elem.getAttribute("constraintNameMaxLength"), 30);
		// Falls back to -1 the same way.
		inClauseMaxCardinality = NumberUtils.toInt(elem.getAttribute("inClauseMaxCardinality"), -1);
		
		quartzDelegateClass = StringUtils.defaultString(elem.getAttribute("quartzDelegateClass"));
		quartzSQLFileName = StringUtils.defaultString(elem.getAttribute("quartzSQL"));
		
		// Only the exact lowercase true enables it; TRUE or a missing attribute give false.
		generateIndexOnForeignKey = "true".equals(elem.getAttribute("generateIndexOnForeignKey"));
	}
	
	public final String getName()
	{
		return name;
	}

	public String getDriverClass()
	{
		return driverClass;
	}

	public String getDriverFileNames()
	{
		return driverFileNames;
	}

	public String getSampleURL()
	{
		return sampleURL;
	}

	public String getMetaDataProviderClass()
	{
		return metaDataProviderClass;
	}

	public String getSQLDialectClass()
	{
		return sqlDialectClass;
	}

	public boolean isUpperCaseStyle()
	{
		return upperCaseStyle;
	}

	/**
	 * Returns the set built in the constructor itself, so changes by a caller show up in this
	 * type.
	 */
	public Set getSystemColumnNames()
	{
		return systemColumnsNames;
	}

	public String getBlobPersisterClass()
	{
		return blobPersister;
	}

	public String getClobPersisterClass()
	{
		return clobPersister;
	}

	public String getFormatNumberFunction()
	{
		return formatNumberFunction;
	}

	public String getFormatDateFunction()
	{
		return formatDateFunction;
	}

	public String getFormatTimeFunction()
	{
		return formatTimeFunction;
	}

	public String getFormatTimestampFunction()
	{
		return formatTimestampFunction;
	}

	public String getIntervalToSecondsFunction()
	{
		return intervalToSecondsFunction;
	}

	public String getExtractTimeFunction()
	{
		return extractTimeFunction;
	}

	/**
	 * Any IDBType with the same name is equal, even one of another class, by way of compareTo.
	 */
	public boolean equals(Object obj)
	{
		if(!(obj instanceof IDBType))
		{
			return false;
		}
		if(compareTo(obj) == 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The same instance short-circuits to 0; otherwise names are compared, and a non-IDBType
	 * argument fails with a ClassCastException.
	 */
	public int compareTo(Object obj)
	{
		if(this == obj)
		{
			return 0;
		}

		return getName().compareTo(
			((IDBType)obj).getName());
	}

	public int getNameMaxLength()
	{
		return nameMaxLength;
	}

	public int getConstraintNameMaxLength()
	{
		return constraintNameMaxLength;
	}

	public int getInClauseMaxCardinality()
	{
		return inClauseMaxCardinality;
	}

	public String getQuartzDelegateClass()
	{
		return quartzDelegateClass;
	}

	public String getQuartzSQLFileName()
	{
		return quartzSQLFileName;
	}

	public boolean generateIndexOnForeignKey()
    {
		return generateIndexOnForeignKey;
    }
}
