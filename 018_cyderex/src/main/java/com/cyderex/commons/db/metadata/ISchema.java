/*
 * A named schema that knows the database it belongs to.
 */
package com.cyderex.commons.db.metadata;

public interface ISchema {

	String getName();

	void setName(String name);

	IDatabase getDatabase();

	void setDatabase(IDatabase db);
}
