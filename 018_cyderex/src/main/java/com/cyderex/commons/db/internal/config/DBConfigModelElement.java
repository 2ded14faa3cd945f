/*
 * Empty abstract base giving config classes the shared marker interface.
 */
package com.cyderex.commons.db.internal.config;

import com.cyderex.commons.db.config.IDBConfigModelElement;

public abstract class DBConfigModelElement implements IDBConfigModelElement
{
}
