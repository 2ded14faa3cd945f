/*
 * Adapts the generic metadata reading of AbstractMetaDataProvider to MySQL. After the base class
 * builds the database model, getDatabase runs DESCRIBE on each table and marks as auto-increment
 * the columns whose Extra field contains auto_increment. It also adds an empty-named schema to the
 * schema list, takes the catalog from the connection, and decides auto-increment from result-set
 * metadata only. In postUpdateColumn it maps DOUBLE, DECIMAL, NUMERIC and BIGINT columns to the
 * web types float and decimal.
 */
package com.cyderex.commons.db.metadata;

import com.cyderex.commons.db.utils.DBUtils;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MySQLMetaDataProvider extends AbstractMetaDataProvider {

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#getDatabase(java.sql.DatabaseMetaData, java.util.Map)
     */
    public synchronized IDatabase getDatabase(
            DatabaseMetaData metaData, Map properties) {
        // The DESCRIBE pass needs the tables and columns the base class has just built, so it must
        // run after super.getDatabase.
        IDatabase db = super.getDatabase(metaData, properties);
        processAutoIncrementColumns(db);
        return db;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#readSchemaNames()
     */
    protected List readSchemaNames() {
        List schemas = super.readSchemaNames();
        // The empty name is added at most once; a list that already contains it is returned
        // unchanged.
        if (!schemas.contains("")) {
            schemas.add("");
        }
        return schemas;
    }

    /**
     * The database the connection's URL names: MySQL's databases are catalogs, and a null catalog
     * reads every database on the server unless the driver takes it as the current one.
     */
    protected String getCatalog() {
        try {
            // A SQLException is logged and null is returned.
            return getMetaData().getConnection().getCatalog();
        } catch (SQLException e) {
            logSQLException("Could not read the current database", e);
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#isAutoIncrement(java.sql.ResultSet, com.cyderex.commons.db.metadata.ITable, com.cyderex.commons.db.metadata.IColumn)
     */
    protected boolean isAutoIncrement(ResultSet resultSet, ITable table, IColumn col) throws SQLException {
        // Returns false in every case; auto-increment comes from result-set metadata or from the
        // DESCRIBE pass instead.
        return false;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#isAutoIncrement(java.sql.ResultSetMetaData, int, com.cyderex.commons.db.metadata.ITable, com.cyderex.commons.db.metadata.IColumn)
     */
    protected boolean isAutoIncrement(ResultSetMetaData rsMetaData, int index, ITable table, IColumn col)
                    throws SQLException {
        return rsMetaData.isAutoIncrement(index);
    }    
            
    /**
     * Executes the retrieval of the metadata regarding the auto increment
     * columns.  The only way to identify identity columns is via the 
     * <code>DESCRIBE</code> SQL command that provides a property (column name
     * <code>Extra</code> with value <code>auto_increment</code>.
     */
    protected void processAutoIncrementColumns( IDatabase db ) {
        Iterator it = db.getTableList().iterator();
        while ( it.hasNext() ) {
            ITable table = (ITable)it.next();
            getLog().debug( new StringBuffer( "Retrieving auto-increment columns for '" )
                    .append( table.getName() )
                    .append( "' [type = " )
                    .append( table.getType() )
                    .append( "]" ).toString() );
            Statement stmt = null;
            ResultSet resultSet = null;
            // Holds the Field names that DESCRIBE reports as auto_increment for this table only; a
            // new set is made for each table.
            Set autoIncrCols = new HashSet();
            try {
                // Each table gets its own statement. If DESCRIBE fails, the error is logged and
                // only the names collected before the failure are applied below.
                stmt = getMetaData().getConnection().createStatement();
                // backticks in the table name are doubled to keep the identifier quoted
                resultSet = stmt.executeQuery(
                        new StringBuffer( "DESCRIBE `" )
                            .append( StringUtils.replace( table.getName(), "`", "``" ) )
                            .append( "`" ).toString() );
                while ( resultSet.next() ) {
                    String extra = resultSet.getString( "Extra" );
                    // The test is a substring match, so an Extra value that holds auto_increment
                    // alongside other words still counts.
                    if ( extra != null && extra.indexOf( "auto_increment" ) != -1 ) {
                        autoIncrCols.add( resultSet.getString( "Field" ) );
                    }
                }
            } catch ( SQLException e ) {
                logSQLException( 
                        new StringBuffer( "Could not describe table " )
                                .append( table.getName() ).toString(),
                         e );
            } finally {
                DBUtils.safeClose( resultSet );
                DBUtils.safeClose( stmt );
            }
            
            Iterator iter = table.getColumnList().iterator();
            // Each matched name is removed from the set, and the loop stops once the set is empty.
            // Columns after the last match keep their earlier flag, while a column checked before
            // that point gets false if its name is not in the set. Example: DESCRIBE reports only
            // id and the columns are id, name, created: id is set true, the set empties, and name
            // and created are never touched.
            while ( iter.hasNext() && ! autoIncrCols.isEmpty() ) {
                // Casts to the concrete Column class to reach setAutoIncrement.
                Column col = (Column)iter.next();
                col.setAutoIncrement( autoIncrCols.contains( col.getName() ) );
                autoIncrCols.remove( col.getName() );
                getLog().debug(
                        new StringBuffer( "  Found auto-increment column: " )
                            .append( col.getName() ).toString() );
            }
            
            // Leftover names were reported by DESCRIBE but matched no column name exactly; the
            // contains test is case-sensitive.
            if ( ! autoIncrCols.isEmpty() ) {
                getLog().warn( new StringBuffer( 
                        "  Could not find the auto-increment columns " )
                            .append( autoIncrCols )
                            .append( " for the table " )
                            .append( table.getName() ).toString() );
                
            }
        }
    }

    protected void postUpdateColumn(IColumn colImpl) {
    	String type = colImpl.getType().toUpperCase();
    	// Only the first word of the upper-cased type is compared, so "bigint unsigned" is treated
    	// as BIGINT.
    	if(type.indexOf(" ")>0) {
    		type = StringUtils.substringBefore(type, " ");
    	}
    	// DOUBLE only gets the web type float; its type name and SQL type code stay as read.
    	if(type.equals("DOUBLE")) {
    		colImpl.setWebMLType("float");
    	} else if(type.equals("DECIMAL") || type.equals("NUMERIC") || type.equals("BIGINT")) {
    		colImpl.setWebMLType("decimal");
    		colImpl.setType("NUMERIC");
    		colImpl.setSQLTypeId(Types.NUMERIC);
    	}
	}

}
