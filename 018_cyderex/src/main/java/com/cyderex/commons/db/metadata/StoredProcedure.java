/*
 * Bean for a stored procedure with name, catalog, schema name, result type and owning database;
 * only the name is defaulted, to the empty string, and the rest may be null.
 */
package com.cyderex.commons.db.metadata;

import org.apache.commons.lang.StringUtils;

public class StoredProcedure extends DBElement implements IStoredProcedure {
	private String name;
	private String catalog;
	private String schema;
	private String resultType;
	/**
	 * Not set by adding the procedure to a Database; only setDatabase fills it.
	 */
	private IDatabase db;

	public String getName() {
		return StringUtils.defaultString(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * @return "noResult", "result", "unknown" or null
	 */
	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public IDatabase getDatabase() {
		return db;
	}

	public void setDatabase(IDatabase db) {
		this.db = db;
	}
}
