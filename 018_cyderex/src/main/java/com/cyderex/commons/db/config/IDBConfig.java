/*
 * Read-only lookup of database types, as a list or by name.
 */
package com.cyderex.commons.db.config;

import java.util.List;

/**
 * Database configuration definitions interface.
 */
public interface IDBConfig extends IDBConfigModelElement
{
	List getDBTypes();

	IDBType getDBTypeByName(String dbType);
}
