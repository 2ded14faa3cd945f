/*
 * Only the name of a stored procedure can be set or read here.
 */
package com.cyderex.commons.db.metadata;

public interface IStoredProcedure {

	String getName();

	void setName(String name);
}
