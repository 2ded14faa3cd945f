package com.cyderex.commons.db.metadata;

import com.cyderex.commons.db.utils.DBUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Adapts AbstractMetaDataProvider to PostgreSQL. Sequences are read per schema from the table
 * metadata with type SEQUENCE, and a column counts as auto-increment when its TYPE_NAME is serial
 * or the result-set metadata flags it.
 */
public class PostgreSQLMetaDataProvider extends AbstractMetaDataProvider {

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#processSequences(com.cyderex.commons.db.metadata.IDatabase)
     */
    protected void processSequences(IDatabase database) {
        getLog().debug( "Retrieving sequences" );
        // Each schema gets its own query and result set, so an SQLException is logged and the loop
        // goes on with the next schema.
        Iterator iter = database.getSchemaList().iterator();
        while (iter.hasNext()) {
            ISchema schema = ( ISchema )iter.next();
            ResultSet resultSet = null;
            try {
                // The arguments are a null catalog, the schema name as pattern and "%" for every
                // name. Each row's TABLE_NAME becomes one Sequence linked to this schema and to
                // the database.
                resultSet = getMetaData().getTables( 
                            null,
                            schema.getName(), 
                            "%", new String[] { "SEQUENCE" } );
                while (resultSet.next()) {
                    String seq = resultSet.getString("TABLE_NAME");
                    getLog().debug(
                            new StringBuffer( "  Found '" )
                                .append( schema.getName() )
                                .append( "." )
                                .append( seq )
                                .append( "' sequence" ).toString() );
                    ISequence sequence = new Sequence();
                    sequence.setDatabase( database );
                    sequence.setName(seq);
                    sequence.setSchema(schema);
                    database.addSequence( sequence );
                }
            } catch (SQLException e) {
                logSQLException( "Could not read database sequences", e );
            } finally {
                DBUtils.safeClose( resultSet );
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#isAutoIncrement(java.sql.ResultSet, com.cyderex.commons.db.metadata.ITable, com.cyderex.commons.db.metadata.IColumn)
     */
    protected boolean isAutoIncrement(ResultSet resultSet, ITable table, IColumn col) throws SQLException {
        // An exact, case-sensitive match: "serial" counts, while "bigserial" or "SERIAL" do not.
        return "serial".equals( resultSet.getString( "TYPE_NAME" ) );
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#isAutoIncrement(java.sql.ResultSetMetaData, int, com.cyderex.commons.db.metadata.ITable, com.cyderex.commons.db.metadata.IColumn)
     */
    protected boolean isAutoIncrement(ResultSetMetaData rsMetaData, int index, ITable table, IColumn col)
            throws SQLException {
        // Uses the driver's own flag for the column at this 1-based position.
        return rsMetaData.isAutoIncrement( index );
    }    
    
}
