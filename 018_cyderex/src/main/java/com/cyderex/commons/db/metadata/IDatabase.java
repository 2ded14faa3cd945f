/*
 * Contract of the metadata root that a provider fills and callers read: get/set pairs for the
 * connection URL, product, driver, quoting and transaction settings, and four child lists grown
 * one element at a time by the add methods. The lists are raw, so callers cast their elements to
 * ISchema, ISequence, IStoredProcedure or ITable.
 */
package com.cyderex.commons.db.metadata;

import java.util.List;

public interface IDatabase {

	String getURL();

	void setURL(String url);

	String getProductName();

	void setProductName(String productName);

	String getProductVersion();

	void setProductVersion(String productVersion);

	String getDriverName();

	void setDriverName(String driverName);

	String getDriverVersion();

	void setDriverVersion(String driverVersion);

	int getDriverMajorVersion();

	void setDriverMajorVersion(int driverMajorVersion);

	int getDriverMinorVersion();

	void setDriverMinorVersion(int driverMinorVersion);

	String getIdentifierQuoteString();

	void setIdentifierQuoteString(String identifierQuoteString);

	String getTransactionLevel();

	void setTransactionLevel(String transactionLevel);

	List getSchemaList();

	void addSchema(ISchema schema);

	List getSequenceList();

	void addSequence(ISequence sequence);

	List getStoredProcedureList();

	void addStoredProcedure(IStoredProcedure storedProcedure);

	List getTableList();

	void addTable(ITable table);

	/**
	 * @return the table with this name under this schema (null and empty schemas are the same), or null
	 */
	ITable getTableByName(String name, String schema);
}
