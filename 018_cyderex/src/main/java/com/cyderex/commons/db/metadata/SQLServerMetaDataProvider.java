package com.cyderex.commons.db.metadata;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Adapts AbstractMetaDataProvider to SQL Server. Identity columns are recognised from a TYPE_NAME
 * ending in " identity" or from result-set metadata, and after the base class reads the stored
 * procedures, any ";" suffix is cut from their names.
 */
public class SQLServerMetaDataProvider extends AbstractMetaDataProvider {

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#isAutoIncrement(java.sql.ResultSet, com.cyderex.commons.db.metadata.ITable, com.cyderex.commons.db.metadata.IColumn)
     */
    protected boolean isAutoIncrement(ResultSet resultSet, ITable table, IColumn col) throws SQLException {
        String typeName = resultSet.getString("TYPE_NAME");
        // "int identity" counts; a null TYPE_NAME or a plain "int" does not.
        if(typeName != null && typeName.endsWith(" identity")) {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.db.metadata.AbstractMetaDataProvider#isAutoIncrement(java.sql.ResultSetMetaData, int, com.cyderex.commons.db.metadata.ITable, com.cyderex.commons.db.metadata.IColumn)
     */
    protected boolean isAutoIncrement(ResultSetMetaData rsMetaData, int index, ITable table, IColumn col)
            throws SQLException {
        return rsMetaData.isAutoIncrement(index);
    }
    
    protected void processStoredProcedure(IDatabase database, List sysSchemas) {
        // The base class fills the list first; names are then changed in place, so "proc;1"
        // becomes "proc", and two numbered versions of one procedure end up with the same name.
        super.processStoredProcedure(database, sysSchemas);
        List storedProcedures = database.getStoredProcedureList();
        Iterator iterator = storedProcedures.iterator();
        while (iterator.hasNext()) {
            IStoredProcedure storedProcedure = (IStoredProcedure) iterator.next();
            String name = storedProcedure.getName();
            // strip the ";number" suffix from the procedure name
            if(StringUtils.contains(name, ";")) {
                storedProcedure.setName(StringUtils.substringBefore(name, ";"));
            }
        }
    }
}
