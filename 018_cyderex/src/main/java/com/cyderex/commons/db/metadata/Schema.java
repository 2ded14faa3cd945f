/*
 * Holds a schema's name and the database it belongs to, as plain settable fields with no checks.
 */
package com.cyderex.commons.db.metadata;

import org.apache.commons.lang.StringUtils;

public class Schema extends DBElement implements ISchema {
    
    private String schemaName;
    private IDatabase db;
    
    public String getName() {
        // A name never set, or set to null, comes back as an empty string, so callers never get
        // null here.
        return StringUtils.defaultString(schemaName);
    }
    public void setName(String tableSchema) {
        this.schemaName = tableSchema;
    }

    public void setDatabase(IDatabase db) {
        this.db = db;
    }

    public IDatabase getDatabase() {
        return db;
    }

}
