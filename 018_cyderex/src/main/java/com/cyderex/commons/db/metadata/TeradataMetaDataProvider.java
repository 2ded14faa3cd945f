/*
 * Reads Teradata metadata on top of the shared provider. When no schemaRegex property is set, the
 * only schema read is the one for the connection's user name, looked up case-insensitively in the
 * driver's schema list. With a regex set, the superclass reads the schema names. Auto-increment is
 * reported as false for every column, whichever metadata source is asked.
 */
package com.cyderex.commons.db.metadata;

import com.cyderex.commons.db.utils.DBUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TeradataMetaDataProvider extends AbstractMetaDataProvider {
    
	@Override
	protected List readSchemaNames() {
    	getLog().debug("Retrieving schemas");
		String schemaRegex = (String) getProperties().get("schemaRegex");
		if (StringUtils.isBlank(schemaRegex)) {
			List schemas = new ArrayList();
			try {
				String userName = getMetaData().getUserName();
				if (userName != null) {
					// Uses the schema's spelling as the driver reports it; for example, user "dbc"
					// matches schema "DBC". If nothing matches, the raw user name is added
					// instead.
					String schema = findUserNameSchema(userName);
					if (schema != null) {
						schemas.add(schema);
					} else {
						schemas.add(userName);
					}
					getLog().debug("  Adding owner schema: " + getMetaData().getUserName());
				}
			} catch (SQLException e) {
				// If the user name can't be read, the empty list is still returned, so no schemas
				// are read.
				logSQLException("Could not read username from JDBC metadata", e);
			}
			return schemas;
		} else {
			return super.readSchemaNames();
		}
	}

	private String findUserNameSchema(String userName) {
		ResultSet resultSet = null;
		try {
			resultSet = getMetaData().getSchemas();
			// Stops at the first case-insensitive match. A failed read or no match gives null.
			while (resultSet.next()) {
				String schema = resultSet.getString("TABLE_SCHEM");
				if (userName.equalsIgnoreCase(schema)) {
					return schema;
				}
			}
		} catch (SQLException e) {
		} finally {
			DBUtils.safeClose(resultSet);
		}
		return null;
	}
	
	@Override
	protected boolean isAutoIncrement(ResultSet resultSet, ITable table, IColumn col) throws SQLException {
		return false;
	}
	
	@Override
	protected boolean isAutoIncrement(ResultSetMetaData rsMetaData, int index, ITable table, IColumn col)
			throws SQLException {
		return false;
	}
}
