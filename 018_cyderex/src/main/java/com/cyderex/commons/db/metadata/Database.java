/*
 * Mutable root of the metadata model that a provider builds through IDatabase: get/set pairs for
 * connection and driver facts, and four lists of children. Children enter only through the add
 * methods, which link most of them back to this database, and leave only as copies from the list
 * getters. getTableByName searches the table list.
 */
package com.cyderex.commons.db.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The root of the metadata model: database settings and the schemas, sequences, stored procedures
 * and tables in the order they were added. Each add method sets this database on the child.
 */
public class Database extends DBElement implements IDatabase {
	private String url;
	private String productName;
	private String productVersion;
	private String driverName;
	private String driverVersion;
	private int driverMajorVersion;
	private int driverMinorVersion;
	private String identifierQuoteString;
	private String transactionLevel;
	/**
	 * Raw lists written only by the add methods, so each holds only its own interface type, in the
	 * order added, duplicates included.
	 */
	private List schemas = new ArrayList();
	private List sequences = new ArrayList();
	private List storedProcedures = new ArrayList();
	private List tables = new ArrayList();

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverVersion() {
		return driverVersion;
	}

	public void setDriverVersion(String driverVersion) {
		this.driverVersion = driverVersion;
	}

	public int getDriverMajorVersion() {
		return driverMajorVersion;
	}

	public void setDriverMajorVersion(int driverMajorVersion) {
		this.driverMajorVersion = driverMajorVersion;
	}

	public int getDriverMinorVersion() {
		return driverMinorVersion;
	}

	public void setDriverMinorVersion(int driverMinorVersion) {
		this.driverMinorVersion = driverMinorVersion;
	}

	public String getIdentifierQuoteString() {
		return identifierQuoteString;
	}

	public void setIdentifierQuoteString(String identifierQuoteString) {
		this.identifierQuoteString = identifierQuoteString;
	}

	public String getTransactionLevel() {
		return transactionLevel;
	}

	public void setTransactionLevel(String transactionLevel) {
		this.transactionLevel = transactionLevel;
	}

	public List getSchemaList() {
		// A new list on each call, so changing it leaves the model unchanged; the elements
		// themselves are shared.
		return new ArrayList(schemas);
	}

	public void addSchema(ISchema schema) {
		schemas.add(schema);
		schema.setDatabase(this);
	}

	public List getSequenceList() {
		return new ArrayList(sequences);
	}

	public void addSequence(ISequence sequence) {
		sequences.add(sequence);
		sequence.setDatabase(this);
	}

	public List getStoredProcedureList() {
		return new ArrayList(storedProcedures);
	}

	public void addStoredProcedure(IStoredProcedure storedProcedure) {
		// IStoredProcedure offers no setDatabase, so unlike the other add methods this one links
		// nothing back; StoredProcedure's own setter is left to the caller.
		storedProcedures.add(storedProcedure);
	}

	public List getTableList() {
		return new ArrayList(tables);
	}

	public void addTable(ITable table) {
		tables.add(table);
		table.setDatabase(this);
	}

	public ITable getTableByName(String name, String schema) {
		// Linear search in the order added; the first table with equal name and schema wins. A
		// null name or schema is compared as "", so getTableByName("ORDERS", null) finds a table
		// whose schema is "" but not one whose schema is "PUBLIC".
		for (Iterator i = tables.iterator(); i.hasNext();) {
			ITable table = (ITable) i.next();
			if (table.getName().equals(StringUtils.defaultString(name))
					&& table.getSchema().equals(StringUtils.defaultString(schema))) {
				return table;
			}
		}
		return null;
	}
}
