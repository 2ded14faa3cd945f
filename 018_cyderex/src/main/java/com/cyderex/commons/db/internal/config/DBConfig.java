/*
 * Keeps database types keyed by name in a sorted map, so getDBTypes returns a new list in name
 * order and adding a type with an existing name replaces it.
 */
package com.cyderex.commons.db.internal.config;

import com.cyderex.commons.db.config.IDBConfig;
import com.cyderex.commons.db.config.IDBType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DBConfig extends DBConfigModelElement implements IDBConfig
{
	private Map dbTypes = new TreeMap();
	
	public List getDBTypes()
	{
		return new ArrayList(dbTypes.values());
	}

	public void addDBType(IDBType dbType)
	{
		dbTypes.put(dbType.getName(), dbType);
	}

	public IDBType getDBTypeByName(String name)
	{
		if(name == null)
		{
			return null;
		}
		return (IDBType)dbTypes.get(name);
	}
}
