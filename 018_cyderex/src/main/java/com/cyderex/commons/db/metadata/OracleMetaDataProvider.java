/*
 * Adapts AbstractMetaDataProvider to Oracle through the Oracle JDBC driver. Without a schema
 * regex, only the connected user's schema is read. Tables whose names start with BIN$ are
 * rejected, and sequences are found by asking the table metadata for the SEQUENCE type in each
 * schema. Synonym columns are read with the driver's include-synonyms setting switched on; if that
 * finds nothing, the column pass is repeated with processColumnsUsingSelect set to true. Type
 * codes are adjusted for CLOB, VARCHAR-like, DATE, TIMESTAMP and small NUMBER columns, and stored
 * procedure names get their catalog as a prefix.
 */
package com.cyderex.commons.db.metadata;

import com.cyderex.commons.db.utils.DBUtils;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.jdbc.OracleConnection;

import org.apache.commons.lang.StringUtils;

public class OracleMetaDataProvider extends AbstractMetaDataProvider {

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#readSchemaNames()
     */
    protected List readSchemaNames() {
        getLog().debug( "Retrieving schemas" );
        
        String schemaRegex = (String)getProperties().get( "schemaRegex" );
        // A non-blank schemaRegex hands the work to the base class; a null or blank one falls back
        // to the owner schema alone.
        if (!StringUtils.isBlank( schemaRegex ) ) {
            return super.readSchemaNames();
        } else {
            List schemas = new ArrayList();
            try {
                if ( getMetaData().getUserName() != null ) {
                    // Upper-cased because Oracle stores unquoted user and schema names in upper
                    // case, so user app maps to schema APP. The list stays empty when the user
                    // name is null or cannot be read.
                    schemas.add( getMetaData().getUserName().toUpperCase() );
                    getLog().debug( 
                            new StringBuffer( "  Adding owner schema: " )
                                .append( getMetaData().getUserName().toUpperCase() )
                                .toString() );
                }
            } catch (SQLException e) {
                logSQLException( "Could not read username from JDBC metadata", e );
            }
            
            return schemas;
        }
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#acceptTable(com.cyderex.commons.db.metadata.ITable)
     */
    protected boolean acceptTable( ITable table ) {
        // This is an ugly hack, needed because the JDBC metadata would list
        // such tables, and we don't want them
        if (!table.getName().startsWith( "BIN$" )) {
            // A table passes only if its name does not start with BIN$ and the base class also
            // accepts it.
            if ( super.acceptTable( table ) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Overriding this method to read Oracle sequences, which are listed
     * through the table metadata with the <code>SEQUENCE</code> type.
     */
    protected void processSequences( IDatabase database ) {
        getLog().debug( "Retrieving sequences" );
        ResultSet resultSet = null;
        try {
            Iterator iter = database.getSchemaList().iterator();
            while (iter.hasNext()) {
                ISchema schema = ( ISchema )iter.next();
                // Closes the previous schema's result set before the variable is reused; the
                // finally block closes the last one.
                DBUtils.safeClose( resultSet );
                // The arguments are a null catalog, the schema name as pattern, "%" for every name
                // and type SEQUENCE. An SQLException leaves the whole loop, so schemas after the
                // failing one are not read.
                resultSet = getMetaData().getTables( 
                            null,
                            schema.getName(), 
                            "%", new String[] { "SEQUENCE" } );
                while (resultSet.next()) {
                    String seq = resultSet.getString("TABLE_NAME");
                    getLog().debug(
                            new StringBuffer( "  Found '" )
                                .append( seq )
                                .append( "' sequence" ).toString() );
                    ISequence sequence = new Sequence();
                    sequence.setDatabase( database );
                    sequence.setName(seq);
                    sequence.setSchema(schema);
                    database.addSequence( sequence );
                }
            }
        } catch (SQLException e) {
            logSQLException( "Could not read database sequences", e );
        } finally {
            DBUtils.safeClose( resultSet );
        }
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#processColumns(com.cyderex.commons.db.metadata.ITable)
     */
    protected void processColumns( ITable table ) {
        // Only a table whose type is exactly SYNONYM gets the driver switch and the possible
        // retry.
        boolean synonym = "SYNONYM".equals( table.getType() );
        if (synonym) {
            setIncludeSynonyms(getMetaData(), true);
        }
        try {
            super.processColumns( table );
            // The retry runs only when the first pass found no columns and
            // processColumnsUsingSelect is not already "true", so it happens at most once per
            // table.
            if ( synonym && table.getColumnList().isEmpty()
                && !"true".equals(getProperties().get("processColumnsUsingSelect"))) {
                // The previous value is saved and put back in finally, so the override lasts only
                // for the retry. A key that was absent before comes back mapped to null rather
                // than removed.
                Object oldValue = getProperties(
                        ).put("processColumnsUsingSelect", "true");
                try {
                    super.processColumns(table);
                } finally {
                    getProperties().put("processColumnsUsingSelect", oldValue);
                }
            }
        } finally {
            // The setting is switched off again even if column reading throws, so later tables are
            // read without synonyms.
            if (synonym) {
                setIncludeSynonyms(getMetaData(), false);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#postUpdateColumn(com.cyderex.commons.db.metadata.IColumn)
     */
    protected void postUpdateColumn( IColumn column ) {
        // Read once up front: the TIMESTAMP test below compares against this original code, not
        // one changed by the OTHER mapping.
        int sqlType = column.getSQLTypeId();
        
                    
        // Map OTHER types to CLOB or VARCHAR by their type name
        if ( sqlType == Types.OTHER ) {
            if ( column.getType().equalsIgnoreCase( "clob" ) ) {
                column.setSQLTypeId( Types.CLOB );
            } else if ( column.getType().toUpperCase().indexOf( "VARCHAR" ) != -1 ) {
                column.setSQLTypeId( Types.VARCHAR );
            }
        }
        
        // A DATE column always becomes TIMESTAMP. A TIMESTAMP code or a type starting with
        // TIMESTAMP( stays TIMESTAMP only when getDecimalDigits is positive, and becomes DATE
        // otherwise. So 6 decimal digits keep TIMESTAMP, while 0 gives DATE.
        if (column.getType().equalsIgnoreCase( "DATE" ) ) {
            column.setSQLTypeId( Types.TIMESTAMP );
        } else if ( sqlType == Types.TIMESTAMP || 
                    column.getType().toUpperCase().startsWith( "TIMESTAMP(" ) ) {
            if (column.getDecimalDigits() > 0) {
                column.setSQLTypeId( Types.TIMESTAMP );
            } else {
                column.setSQLTypeId( Types.DATE );
            }
        }
        
        // NUMBER with a size below 9 and no decimal digits, such as NUMBER(8,0), gets the web type
        // integer. NUMBER(9,0) and NUMBER(5,2) keep the web type they had.
        if ( column.getType().equalsIgnoreCase( "NUMBER" ) &&
            column.getSize() < 9 && column.getDecimalDigits() == 0 ) {
            column.setWebMLType( "integer" );
        }
    }
    

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#isAutoIncrement(java.sql.ResultSet, com.cyderex.commons.db.metadata.ITable, com.cyderex.commons.db.metadata.IColumn)
     */
    protected boolean isAutoIncrement(ResultSet resultSet, ITable table, IColumn col) throws SQLException {
        // Both auto-increment checks return false, so no Oracle column is flagged from the
        // metadata.
        return false;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#isAutoIncrement(java.sql.ResultSetMetaData, int, com.cyderex.commons.db.metadata.ITable, com.cyderex.commons.db.metadata.IColumn)
     */
    protected boolean isAutoIncrement(ResultSetMetaData rsMetaData, int index, ITable table, IColumn col)
            throws SQLException {
        return false;
    }    

    protected void setIncludeSynonyms(DatabaseMetaData metaData, boolean on) {
        try {
            // The cast requires the connection to be the driver's OracleConnection. A
            // ClassCastException or any other failure is logged, and the setting is left as it
            // was.
            OracleConnection conn = (OracleConnection) metaData.getConnection();
            conn.setIncludeSynonyms(on);
        } catch (SQLException e) {
            getLog().error("Could not set the retrieval of synonym columns", e);
        } catch (Throwable t) {
            getLog().error("Could not set the retrieval of synonym columns", t);
        }
    }

	protected void postUpdateStoredProcedure(StoredProcedure sp) {
		// A non-blank catalog is joined to the name with a dot, so catalog PKG and name RUN give
		// PKG.RUN.
		if(!StringUtils.isBlank(sp.getCatalog())) {
			sp.setName(sp.getCatalog() + "." + sp.getName());
		}
	}
    
}
