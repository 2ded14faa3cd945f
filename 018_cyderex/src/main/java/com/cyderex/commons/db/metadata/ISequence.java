/*
 * A named sequence linked to its database and, separately, to a schema object.
 */
package com.cyderex.commons.db.metadata;

public interface ISequence {

	String getName();

	void setName(String name);

	IDatabase getDatabase();

	void setDatabase(IDatabase database);

	ISchema getSchema();

	void setSchema(ISchema schema);
}
