package com.cyderex.commons.db.config;

/**
 * Base interface for all database configuration definitions in the desktop.
 */
public interface IDBConfigModelElement
{

}
