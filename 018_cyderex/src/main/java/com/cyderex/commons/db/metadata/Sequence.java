package com.cyderex.commons.db.metadata;

import org.apache.commons.lang.StringUtils;

/**
 * Holds a sequence's name and the database and schema it belongs to, set by the providers as each
 * sequence is found. getName reports a null name as the empty string, so setAttributes still
 * treats the name as a String and writes a name attribute.
 */
public class Sequence extends DBElement implements ISequence {
    
    private IDatabase db;
    
    private ISchema schema;
    
    private String name;
    
    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.ISequence#setDatabase(com.cyderex.commons.db.metadata.IDatabase)
     */
    public void setDatabase( IDatabase database ) {
        this.db = database;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.ISequence#getDatabase()
     */
    public IDatabase getDatabase() {
        return this.db;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.ISequence#getSchema()
     */
    public ISchema getSchema() {
        return this.schema;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.ISequence#setSchema(com.cyderex.commons.db.metadata.ISchema)
     */
    public void setSchema(ISchema schema) {
        this.schema = schema;
    }
    /**
     * @return the name.
     */
    public String getName() {
        return StringUtils.defaultString(name);
    }

    /**
     * @param name the name to set.
     */
    public void setName( String name ) {
        this.name = name;
    }
}
