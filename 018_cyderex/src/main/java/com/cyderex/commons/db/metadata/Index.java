package com.cyderex.commons.db.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * This class an implementation of the {@link IIndex} interface.
 */
public class Index extends DBElement implements IIndex {
        
    /**
     * The index name.
     */
    private String name;
    
    /**
     * The parent table wich this index belongs to. 
     */
    private ITable parentTable;
    
    /**
     * A List of Strings that are the names of the columns that belong to this
     * index.
     */
    private List colNames;
    
    /**
     * <code>true</code> if this index is unique, <code>false</code> if it's not.
     */
    private boolean unique;
    
    /**
     * The type of the index: 0 statistic, 1 clustered, 2 hashed, 3 other.
     */
    private int type;
    
    /**
     * Constructor. Initialize the colNames collection..
     */
    public Index() {
        this.colNames = new ArrayList();
    }
    
    /**
        * @return The index name.
        */
    public String getName() {
            return name;
    }

    /**
     * Sets the index name.
     * @param name the index name.
     */
    public void setName( String name ) {
            this.name = name;
    }
    
    /**
     * @return The table this index belongs to.
     */
     public ITable getParentTable() {
        return this.parentTable;
    }

    /**
     * Sets the table this index belongs to.
     * @param parentTable the parent table.
     */
    public void setParentTable( ITable parentTable ) {
        this.parentTable = parentTable;
    }

    /**
     * @return <code>true</code> if the index is unique,
     *          <code>false</code> otherwise.
     */
    public boolean isUnique() {
        return this.unique;
    }

    /**
     * Sets the index uniqueness.
     * @param isUnique <code>true</code> if the index is unique,
     *                  <code>false</code> otherwise.
     */
    public void setUnique( boolean isUnique ) {
        this.unique = isUnique;
    }
    
    /**
     * @return A list of names of the columns that belong to the index.
     */
    public List getColNames() {
        // Returns a copy, so callers can change the returned list without affecting the index.
        // Column names are kept in the order addColName was called.
        return new ArrayList( this.colNames );
    }

    /**
     * Adds a column name to the list.
     * @param colName
     */
    public void addColName( String colName ) {
        // Neither null nor duplicates are checked. A name added twice is listed twice and becomes
        // two IndexColumn elements in the XML output.
        this.colNames.add( colName );
    }
    
    /**
     * Sets the index type.
     * @param type
     */
    public void setType (int type) {
        this.type = type;
    }
    
    /**
     * @return The type associated to this index. If the type is not known
     *          the return value should be an empty string.
     */
    public String getType () {
        String typeString = null;
        // Codes 0 to 3 become Statistic, Clustered, Hashed and Other, and any other code becomes
        // an empty string. An index whose type was never set reports "Statistic", because the int
        // field starts at 0.
        switch ( this.type ) {
            case 2:
                typeString = "Hashed";
                break;
            case 1:
                typeString = "Clustered";
                break;
            case 0:
                typeString = "Statistic";
                break;
            case 3:
                typeString = "Other";
                break;
            default:
                typeString = "";
                break;
        }
        
        return typeString;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.IIndex#getDatabase()
     */
    public IDatabase getDatabase() {
        // The parent table must be set first; without it this throws a NullPointerException.
        return this.getParentTable().getDatabase();
    }
    
}
