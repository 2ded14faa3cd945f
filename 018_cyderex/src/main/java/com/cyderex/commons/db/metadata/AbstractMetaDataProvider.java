/*
 * Builds an in-memory model of a database from JDBC DatabaseMetaData and a map of string flags:
 * getDatabase reads server settings, schema names, schemas, sequences, procedures and tables, then
 * fills each table with columns, primary keys and indexes, and finally reads foreign keys.
 * Subclasses must supply the two isAutoIncrement checks and may override hooks such as getCatalog,
 * getSchemaPattern, processSequences and the postUpdate methods. The metadata, the properties, the
 * partial-refresh settings and the event client are instance fields set at the start of
 * getDatabase and read by the later methods, so those methods depend on getDatabase having stored
 * them first. In a partial refresh, only tables named in the "|"-separated tablesToRefresh
 * property get columns and keys. Tables linked to them by foreign keys are pulled in as needed and
 * marked refreshed.
 */
package com.cyderex.commons.db.metadata;

import com.cyderex.commons.db.utils.DBUtils;
import com.cyderex.commons.net.EventSocketClient;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance holds the state of the build in progress in its fields, which is why getDatabase is
 * synchronized.
 */
public abstract class AbstractMetaDataProvider implements IMetaDataProvider {

	//============================================================================= 
	// Private Fields
	//============================================================================= 
	
	private Log log = LogFactory.getLog(getClass());
	
	/**
	 * Set by each getDatabase call; every metadata query and the SELECT in processColumns go
	 * through it.
	 */
	private DatabaseMetaData metaData;
	
	/**
	 * A copy of the map passed to getDatabase, read for regexes and "true" flags by
	 * processSchemas, processTables, processColumns and processStoredProcedure.
	 */
	private Map properties;
	
	/**
	 * True only when the "partialRefresh" property is the String "true"; any other value,
	 * including a Boolean, counts as false.
	 */
	private boolean partialRefresh;
	
	/**
	 * Upper-cased names such as "HR.EMP" or "DEPT", compared with
	 * getQualifiedName(table).toUpperCase(); only assigned when partialRefresh is true.
	 */
	private Set tablesToRefresh;

	/**
	 * When true in a partial refresh, acceptTable keeps every table found, so the model lists all
	 * names while only the listed tables get columns and keys.
	 */
	private boolean retrieveAllNames;

	/**
	 * Taken from the "eventSocketClient" property or created here; receives every begin, worked,
	 * subtask and done message of the build.
	 */
	private EventSocketClient eventSocketClient;
	
	//============================================================================= 
	// Public Methods
	//============================================================================= 
	
	public synchronized IDatabase getDatabase(DatabaseMetaData metaData, Map props) {
		log.debug("Building database metadata model");
		// Only this logged copy loses the "password" entry, so the value is kept out of the debug
		// log.
		Map tmpprops = new HashMap(props);
		tmpprops.remove("password");
		log.debug(new StringBuffer("Properties: ").append(tmpprops).toString());
		// The property must hold an EventSocketClient or be absent; any other type throws
		// ClassCastException here.
		eventSocketClient = (EventSocketClient)props.get("eventSocketClient");
		if (eventSocketClient == null) {
			// When connect throws an IOException, the exception is dropped and the build continues
			// with this client.
			eventSocketClient = new EventSocketClient(-1);
			try {
				eventSocketClient.connect("localhost");
			} catch (IOException e) {
			}
		}
		this.metaData = metaData;
		this.properties = new HashMap(props);
		this.partialRefresh = "true".equals(props.get("partialRefresh"));
		if (partialRefresh){
			String tablesToRefreshString = (String) props.get("tablesToRefresh");
			// Example: "hr.emp|Dept" becomes {"HR.EMP", "DEPT"}; StringUtils.split treats adjacent
			// separators as one, so "A||B" yields two names.
			tablesToRefresh = new HashSet(Arrays.asList(StringUtils.split(tablesToRefreshString.toUpperCase(), "|")));
			retrieveAllNames = "true".equals(props.get("retrieveAllNames"));
		}
		
		boolean includePrimaryKeys = "true".equals(props.get("includePrimaryKeys"));
		boolean includeForeignKeys = "true".equals(props.get("includeForeignKeys"));
		boolean readIndexes = "true".equals(props.get("readIndexes"));
		boolean readProcedures = "true".equals(props.get("readProcedures"));
		// Budget: the Main steps below report 5+5+5+5+20 = 40 units and the Tables subtask takes
		// 65, giving 105; the FKs subtask adds its 10 only when foreign keys are read.
		eventSocketClient.sendBeginTask("Main", 105 + (includeForeignKeys ? 10 : 0));
		try {
			Database db = new Database();
			readDatabaseSettings(db);
			eventSocketClient.sendTaskWorked("Main", 5);
			List schemas = readSchemaNames();
			processSchemas(db, schemas);
			eventSocketClient.sendTaskWorked("Main", 5);
			processSequences(db);
			eventSocketClient.sendTaskWorked("Main", 5);
			if (readProcedures)
				processStoredProcedure(db, schemas);
			// Reported even when procedures are skipped, so Main still reaches its announced
			// total.
			eventSocketClient.sendTaskWorked("Main", 5);
			processTables(db, schemas);
			eventSocketClient.sendTaskWorked("Main", 20);
			List tables = db.getTableList();
			eventSocketClient.sendCreateSubTask("Main", "Tables", 65);
			eventSocketClient.sendBeginTask("Tables", tables.size());
			for (Iterator i = tables.iterator(); i.hasNext();) {
				ITable table = (ITable) i.next();				
				// A table outside the list still counts one unit, so the Tables subtask reaches
				// tables.size(); setRefreshed(false) marks it as not reread.
				if (partialRefresh && ! tablesToRefresh.contains(getQualifiedName(table).toUpperCase())){
					eventSocketClient.sendTaskWorked("Tables", 1);
					table.setRefreshed(false);
					continue;
				}
				// Columns must come first: processPrimaryKeys and processIndexes walk
				// table.getColumnList() to set flags, and a table with no columns gets none.
				processColumns(table);
				if (includePrimaryKeys)
					processPrimaryKeys(table);
				if (readIndexes)
					processIndexes(table);
				eventSocketClient.sendTaskWorked("Tables", 1);
			}
			// Foreign keys are read in a second pass, after every listed table has its columns and
			// primary keys, which processBridgeTable compares against.
			if (includeForeignKeys) {
				eventSocketClient.sendCreateSubTask("Main", "FKs", 10);
				eventSocketClient.sendBeginTask("FKs", tables.size());
				for (Iterator i = tables.iterator(); i.hasNext();) {
					ITable table = (ITable) i.next();
					// In a partial refresh the order matters: processExportedKeys may already have
					// read this table's keys while loading a neighbour, the isEmpty check then
					// avoids reading them twice, and processReferencedTables reads the list that
					// processForeignKeys fills.
					if (partialRefresh){
						processExportedKeys(table);
					}
					if (table.getForeignKeyList().isEmpty())
						processForeignKeys(table);
					if (partialRefresh)
						processReferencedTables(table);
					eventSocketClient.sendTaskWorked("FKs", 1);
				}
			}
			return db;
		} finally {
			// Runs on return and on exception, so the Main task is always closed.
			eventSocketClient.sendTaskDone("Main");
		}
	}

	/**
	 * Each value is read in its own try block, so a failing driver call loses only that value and
	 * is logged; the driver major and minor versions throw no SQLException and need none.
	 */
	protected void readDatabaseSettings(Database db) {
		try {
			db.setURL(getMetaData().getURL());
			getLog().debug(new StringBuffer("URL: ").append(db.getURL()).toString());
		} catch (SQLException e) {
			logSQLException("Could not retrieve the database URL", e);
		}
		try {
			db.setProductName(getMetaData().getDatabaseProductName());
			getLog().debug(new StringBuffer("Product name: ").append(db.getProductName()).toString());
		} catch (SQLException e) {
			logSQLException("Could not retrieve the database product name", e);
		}
		try {
			db.setProductVersion(getMetaData().getDatabaseProductVersion());
			getLog().debug(new StringBuffer("Product version: ").append(db.getProductVersion()).toString());
		} catch (SQLException e) {
			logSQLException("Could not retrieve the database product version", e);
		}
		try {
			db.setDriverName(getMetaData().getDriverName());
			getLog().debug(new StringBuffer("Driver name: ").append(db.getDriverName()).toString());
		} catch (SQLException e) {
			logSQLException("Could not retrieve the JDBC driver name", e);
		}
		try {
			db.setDriverVersion(getMetaData().getDriverVersion());
			getLog().debug(new StringBuffer("Driver version: ").append(db.getDriverVersion()).toString());
		} catch (SQLException e) {
			logSQLException("Could not retrieve the JDBC driver version", e);
		}
		db.setDriverMajorVersion(getMetaData().getDriverMajorVersion());
		getLog().debug(new StringBuffer("Driver major version: ").append(db.getDriverMajorVersion()).toString());
		db.setDriverMinorVersion(getMetaData().getDriverMinorVersion());
		getLog().debug(new StringBuffer("Driver minor version: ").append(db.getDriverMinorVersion()).toString());
		try {
			db.setIdentifierQuoteString(getMetaData().getIdentifierQuoteString());
			getLog().debug(new StringBuffer("Identifier quote string: ").append(db.getIdentifierQuoteString()).toString());
		} catch (SQLException e) {
			logSQLException("Could not retrieve the identifier quote string", e);
		}
		try {
			// Reads the isolation level of the connection behind the metadata and maps the five
			// Connection constants to labels; any other code is stored as an empty label.
			int intTrLevel = getMetaData().getConnection().getTransactionIsolation();
			String strTrLevel = null;
	        switch (intTrLevel) {
		        case Connection.TRANSACTION_NONE:
		            strTrLevel = "None";
		            break;
		        case Connection.TRANSACTION_READ_COMMITTED:
		            strTrLevel = "Read Committed";
		            break;
		        case Connection.TRANSACTION_READ_UNCOMMITTED:
		            strTrLevel = "Read Uncommitted";
		            break;
		        case Connection.TRANSACTION_REPEATABLE_READ:
		            strTrLevel = "Repeatable read";
		            break;
		        case Connection.TRANSACTION_SERIALIZABLE:
		            strTrLevel = "Serializable";
		            break;
		        default:
	                strTrLevel = "";
	                break;
	        }
	        db.setTransactionLevel(strTrLevel);
		} catch (SQLException e) {
			logSQLException("Could not retrieve the default transaction isolation level", e);
		}		
	}
	
	/**
	 * Returns the names read before any failure, so an error gives an empty or partial list, never
	 * null; with an empty list the schema, table and procedure steps do nothing.
	 */
	protected List readSchemaNames() {
		getLog().debug("Retrieving schemas");
		List schemas = new ArrayList();
		ResultSet resultSet = null;
		try {
			resultSet = getMetaData().getSchemas();
			while (resultSet.next()) {
				String schema = resultSet.getString("TABLE_SCHEM");
				getLog().debug(new StringBuffer("  Found schema: ").append(schema).toString());
				schemas.add(schema);
			}
		} catch (SQLException e) {
			logSQLException("Could not read database schemas", e);
		} finally {
			DBUtils.safeClose(resultSet);
		}
		return schemas;
	}

	/**
	 * Blank names are dropped; a null schemaRegex accepts every name. Example: schemaRegex
	 * "HR|SALES" keeps "HR" but drops "HRX", because String.matches must match the whole name.
	 */
	protected void processSchemas(IDatabase db, List schemas) {
		String schemaRegex = (String) getProperties().get("schemaRegex");
		for (Iterator i = schemas.iterator(); i.hasNext();) {
			String schemaName = (String) i.next();
			if (!StringUtils.isBlank(schemaName) && matches(schemaRegex, schemaName)) {
				ISchema schema = new Schema();
				schema.setName(schemaName);
				db.addSchema(schema);
			}
		}
	}

	/**
	 * Hook for subclasses whose databases expose sequences; the default adds nothing.
	 */
	protected void processSequences(IDatabase db) {
		// no default implementation is available for now
	}

	/**
	 * Builds the list of JDBC table types from three flags; if none is "true", the list stays
	 * empty and every schema is skipped. Unlike processSchemas, there is no blank-name check here,
	 * and a null schema is matched as an empty value.
	 */
	protected void processTables(IDatabase db, List schemas) {
		String schemaRegex = (String) getProperties().get("schemaRegex");
		String tableRegex = (String) getProperties().get("tableRegex");
		List types = new ArrayList(3);
		if ("true".equals(getProperties().get("includeTables")))
			types.add("TABLE");
		if ("true".equals(getProperties().get("includeViews")))
			types.add("VIEW");
		if ("true".equals(getProperties().get("includeSynonyms")))
			types.add("SYNONYM");

		for (Iterator i = schemas.iterator(); i.hasNext();) {
			String schema = (String) i.next();
			if (types.isEmpty() || !matches(schemaRegex, schema)) {
				getLog().debug(new StringBuffer("Ignoring tables for schema '").append(schema).append("'").toString());
				continue;
			}
			getLog().debug(new StringBuffer("Retrieving ").append(types).append(" for schema '").append(schema).append("'").toString());
			ResultSet resultSet = null;
			try {
				// A null catalog (getCatalog's default) does not narrow the search. "%" lists
				// every name, and "tableRegex" is applied to each row afterwards.
				resultSet = getMetaData().getTables(getCatalog(), 
						schema, 
						"%", 
						(String[])types.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
				while (resultSet.next()) {
					String name = resultSet.getString("TABLE_NAME");
					// tableRegex is a full-string match; a null regex keeps every row.
					if (!matches(tableRegex, name))
						continue;
					Table table = new Table();
					// The schema comes from the row, not from the loop variable.
					table.setSchema(resultSet.getString("TABLE_SCHEM"));
					table.setName(name);
					table.setType(resultSet.getString("TABLE_TYPE"));
					// In a partial refresh without retrieveAllNames, acceptTable drops tables that
					// are not listed, so they never reach the model.
					if (acceptTable(table)){
						((Database)db).addTable(table);
						getLog().debug(new StringBuffer("  Found '").append(table.getName()).
								append("' [type = ").append(table.getType()).append("]").toString());
					}
				}
			} catch (SQLException e) {
				logSQLException("Could not read database tables", e);
			} finally {
				DBUtils.safeClose(resultSet);
			}
		}
	}

	/**
	 * Example: with tablesToRefresh {"HR.EMP"} and retrieveAllNames false, table HR.emp is
	 * accepted because its name is upper-cased, while HR.DEPT is rejected; outside a partial
	 * refresh every table is accepted.
	 */
	protected boolean acceptTable(ITable table) {
		
		if (partialRefresh && ! retrieveAllNames){
			String qTableName = getQualifiedName(table).toUpperCase();
			return tablesToRefresh.contains(qTableName);
		}
		else
			return true;
	}

	/**
	 * Has two modes. When "processColumnsUsingSelect" is "true", it runs "SELECT * FROM name WHERE
	 * 1 = 0", which returns no rows, and describes each column from the ResultSetMetaData.
	 * Otherwise it reads getColumns rows. Both modes pass each column through postUpdateColumn
	 * before adding it.
	 */
	protected void processColumns(ITable table) {
		getLog().debug(new StringBuffer("Retrieving columns for '").append(table.getName()).
						append("' [type = ").append(table.getType()).append("]").toString());
		if ("true".equals(getProperties().get("processColumnsUsingSelect"))){
			Statement stmt = null;
			ResultSet rs = null;
			ResultSetMetaData rsMetaData = null;
			try {
				stmt = metaData.getConnection().createStatement();
				// The table must belong to a database, since the quote string comes from it.
				// Example: quote "\"", schema HR, table EMP gives SELECT * FROM "HR"."EMP" WHERE 1
				// = 0.
				rs = stmt.executeQuery(new StringBuffer("SELECT * FROM ").
						append(getFullyQualifiedName(table.getDatabase().getIdentifierQuoteString(), table)).
						append(" WHERE 1 = 0").toString());
				rsMetaData = rs.getMetaData();
				// JDBC column indexes start at 1, so the loop runs from 1 through
				// getColumnCount().
				for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
					IColumn column = getColumn(rsMetaData, i, (Table)table);
					postUpdateColumn(column);
					((Table)table).addColumn(column);
					getLog().debug(new StringBuffer(
					  "  Found column: ").append(column.getName()).
					  append(" [type = ").append(column.getType()).
					  append("][SQL/XOPEN type = ").append(column.getSQLTypeId()).
					  append("][size = ").append(column.getSize()).	
					  append("][dec. digits = ").append(column.getDecimalDigits()).append("]").toString());
				}
			} catch (SQLException e) {
				logSQLException("Could not read database columns", e);
			} finally {
				DBUtils.safeClose(rs);
				DBUtils.safeClose(stmt);
			}
		}
		else {
			ResultSet resultSet = null;
			try {
				// The table name is passed as a JDBC name pattern, and "%" asks for every column.
				resultSet = getMetaData().getColumns(getCatalog(),
						getSchemaPattern(table.getSchema()),
						table.getName(),
						"%");
				while (resultSet.next()) {
					IColumn column = getColumn(resultSet, (Table)table);
					postUpdateColumn(column);
					((Table)table).addColumn(column);			
					getLog().debug(new StringBuffer(
					  "  Found column: ").append(column.getName()).
					  append(" [type = ").append(column.getType()).
					  append("][SQL/XOPEN type = ").append(column.getSQLTypeId()).
					  append("][size = ").append(column.getSize()).	
					  append("][dec. digits = ").append(column.getDecimalDigits()).append("]").toString());
				}
			} catch (SQLException e) {
				logSQLException("Could not read database columns", e);
			} finally {
				DBUtils.safeClose(resultSet);
			}
		}
	}

	/**
	 * Groups getIndexInfo rows by INDEX_NAME into Index objects. The two false arguments request
	 * all indexes, not only unique ones, and exact data. Every row's COLUMN_NAME, including rows
	 * with a null index name, joins the pool that later marks columns as indexed.
	 */
	protected void processIndexes(ITable table) {
		getLog().debug(new StringBuffer("Retrieving indices for '").append(table.getName()).
						append("' [type = ").append(table.getType()).append("]").toString());
		Set poolIndexedColNames = new HashSet();
		ResultSet resultSet = null;
		Set indexNames = new HashSet();
		List indexes = new ArrayList();
		try {
			resultSet = getMetaData().getIndexInfo(getCatalog(), getSchemaPattern(table.getSchema()), table.getName(), false, false);
			while (resultSet.next()) {
				String indexName = resultSet.getString("INDEX_NAME");
				String colName = resultSet.getString("COLUMN_NAME");
				// A repeated index name is a further column of a multi-column index, so the column
				// is added to the Index already created.
				if (indexNames.contains(indexName)){
					for (Iterator i=indexes.iterator(); i.hasNext();){
						Index index = (Index) i.next();
						if (index.getName().equals(indexName))
							index.addColName(colName);
					}
				}
				else if (indexName != null){					
					Index index = new Index();
					index.setName(indexName);
					index.setParentTable(table);					
					index.setUnique(! resultSet.getBoolean("NON_UNIQUE"));
					index.setType(resultSet.getInt("TYPE"));			
					index.addColName(colName);
					indexNames.add(indexName);
					indexes.add(index);
					table.addIndex(index);					
				}
				poolIndexedColNames.add(colName);
			}
		} catch (SQLException e) {
			logSQLException("Could not read indices", e);
			// On failure the table is flagged to ignore indexes; columns seen before the error are
			// still flagged below.
			table.setIgnoreIndexes(true);
		} finally {
			DBUtils.safeClose(resultSet);
		}


		// Each column ends as "true" or "false", replacing the "unknown" set by getColumn.
		for (Iterator i=table.getColumnList().iterator(); i.hasNext();){
			Column col = (Column) i.next();
				String colName = col.getName();
				if (poolIndexedColNames.contains(colName)){
					col.setIndexed("true");
					poolIndexedColNames.remove(colName);
					getLog().debug("Found indexed column: " + colName);
				}
				else
					col.setIndexed("false");
		}
	}

	/**
	 * Reads one getColumns row. IS_NULLABLE "NO", in any case, sets notNull; "YES" or an empty
	 * value leave the column nullable. Indexed stays "unknown" until processIndexes runs.
	 */
	protected IColumn getColumn(ResultSet resultSet, Table table) throws SQLException {
		String name = resultSet.getString("COLUMN_NAME");
		String type = resultSet.getString("TYPE_NAME");
		int sqlType = resultSet.getInt("DATA_TYPE");
		int size = resultSet.getInt("COLUMN_SIZE");
		int decimalDigits = resultSet.getInt("DECIMAL_DIGITS");
		String isNullable = resultSet.getString("IS_NULLABLE");
		
		Column column = new Column();
		column.setName(name);
		column.setType(type);
		column.setSQLTypeId(sqlType);
		column.setSize(size);
		column.setDecimalDigits(decimalDigits);
		// The subclass check gets the column after its name, type and size are set, while the
		// result set is still on the same row.
		column.setAutoIncrement(isAutoIncrement(resultSet, table, column));
		column.setNotNull(isNullable.equalsIgnoreCase("no"));
		column.setIndexed("unknown");
		
		return column;
	}

	/**
	 * Maps precision to size and scale to decimal digits; only columnNoNulls sets notNull, so
	 * columnNullableUnknown counts as nullable.
	 */
	protected IColumn getColumn(ResultSetMetaData rsMetaData, int index, Table table) throws SQLException {
		String name = rsMetaData.getColumnName(index);
		int sqlType = rsMetaData.getColumnType(index);
		String type = rsMetaData.getColumnTypeName(index);
		int size = rsMetaData.getPrecision(index);
		int decimalDigits = rsMetaData.getScale(index);
		
		Column column = new Column();
		column.setName(name);
		column.setType(type);
		column.setSQLTypeId(sqlType);
		column.setSize(size);
		column.setDecimalDigits(decimalDigits);
		column.setAutoIncrement(isAutoIncrement(rsMetaData, index, table, column));
		column.setNotNull(rsMetaData.isNullable(index) == ResultSetMetaData.columnNoNulls);
		column.setIndexed("unknown");
		
		return column;
	}
	
	protected void postUpdateColumn(IColumn column) {
		// no default implementation defined
	}

	protected abstract boolean isAutoIncrement(ResultSet resultSet, ITable table, IColumn column)  
			throws SQLException;
	
	protected abstract boolean isAutoIncrement(ResultSetMetaData rsMetaData, int index, ITable table, IColumn column)  
			throws SQLException;
	
	/**
	 * Collects primary key column names, then flags every column true or false. Names left in the
	 * set had no matching column and are warned. Example: key {ID, CODE}, columns ID and NAME
	 * gives ID true and NAME false, and warns about [CODE]. After an error, the columns read so
	 * far are still flagged.
	 */
	protected void processPrimaryKeys(ITable table) {
		getLog().debug(new StringBuffer("Retrieving primary keys for '").append(table.getName()).
				append("' [type = ").append(table.getType()).append("]").toString());
		ResultSet resultSet = null;
		Set pkColNames = new HashSet();
		try {
			resultSet = getMetaData().getPrimaryKeys(getCatalog(), getSchemaPattern(table.getSchema()), table.getName());
			while (resultSet.next()) {
				String colName = resultSet.getString("COLUMN_NAME");
				pkColNames.add(colName);
			}
		} catch (SQLException e) {
			logSQLException("Could not read primary keys", e);
		} finally {
			DBUtils.safeClose(resultSet);
		}
		
		for (Iterator i = table.getColumnList().iterator(); i.hasNext();){
			Column col = (Column) i.next();
				String colName = col.getName();
				if (pkColNames.contains(colName)){
					col.setPrimaryKey(true);
					pkColNames.remove(colName);
					getLog().debug(new StringBuffer("  Found primary key column: ").append(col.getName()).toString());
				}
				else
					col.setPrimaryKey(false);
		}
		if (! pkColNames.isEmpty()){
			getLog().warn(new StringBuffer("  Could not find the primary key columns ").append(pkColNames).
					append(" for the table ").append(table.getName()).toString());
		}
	}
	
	/**
	 * Adds one ForeignKey per row, so a two-column key gives two entries that share FK_NAME;
	 * processReferencedTables and processBridgeTable group entries by that name. Each call
	 * appends, which is why callers first check that the list is empty.
	 */
	protected void processForeignKeys(ITable table) {
		getLog().debug(new StringBuffer("Retrieving foreign keys for '").append(table.getName()).
				append("' [type = ").append(table.getType()).append("]").toString());
		ResultSet resultSet = null;
		try {
			resultSet = getMetaData().getImportedKeys(getCatalog(), getSchemaPattern(table.getSchema()), table.getName());
			while (resultSet.next()) {			
				ForeignKey fk = new ForeignKey();
				fk.setName(resultSet.getString("FK_NAME"));
				fk.setLocalColumnName(resultSet.getString("FKCOLUMN_NAME"));
				fk.setForeignSchemaName(resultSet.getString("PKTABLE_SCHEM"));
				fk.setForeignTableName(resultSet.getString("PKTABLE_NAME"));
				fk.setForeignColumnName(resultSet.getString("PKCOLUMN_NAME"));
				((Table)table).addForeignKey(fk);
				getLog().debug(new StringBuffer("  Found foreign key: column ").
									append(fk.getLocalColumnName()).
									append(" references ").
									append(fk.getForeignTableName()).
									append("(").
									append(fk.getForeignColumnName()).
									append(")").toString());
			}
		} catch (SQLException e) {
			logSQLException("Could not read foreign keys", e);
		} finally {
			DBUtils.safeClose(resultSet);
		}
	}

	/**
	 * Finds tables whose foreign keys point at this table and adds missing ones to the database,
	 * with their type from getTableType. It fills their columns, primary keys and foreign keys
	 * where empty, then tests each one as a bridge table toward this one.
	 */
	protected void processExportedKeys(ITable table){

		// Repeats the partial-refresh filter; a table that is not listed only reports one Tables
		// unit.
		if (partialRefresh && !tablesToRefresh.contains(getQualifiedName(table).toUpperCase())){
			eventSocketClient.sendTaskWorked("Tables", 1);
			return;
		}
		
		getLog().debug(new StringBuffer("Retrieving external foreign keys for '").append(table.getName()).
				append("' [type = ").append(table.getType()).append("]").toString());
		ResultSet resultSet = null;
		Set extTables = new HashSet();
		try {
			IDatabase db = table.getDatabase();
			resultSet = getMetaData().getExportedKeys(getCatalog(), getSchemaPattern(table.getSchema()), table.getName());
			while (resultSet.next()) {
				String fkTableSchema = resultSet.getString("FKTABLE_SCHEM");
				String fkTableName = resultSet.getString("FKTABLE_NAME");
				ITable extTable = db.getTableByName(fkTableName, fkTableSchema);
				if (extTable == null){
					extTable = new Table();
					extTable.setSchema(fkTableSchema);
					extTable.setName(fkTableName);
					extTable.setType(getTableType(fkTableSchema, fkTableName));
					db.addTable(extTable);					
				}
				// Rows that resolve to the same table object leave one entry in the set, so a
				// multi-column key loads that table only once.
				extTables.add(extTable);
			}

		} catch (SQLException e) {
			logSQLException("Could not read exported foreign keys", e);
		} finally {
			DBUtils.safeClose(resultSet);
		}
		for (Iterator i=extTables.iterator(); i.hasNext();){
			ITable extTable = (ITable) i.next();
			extTable.setRefreshed(true);
			if (extTable.getColumnList().isEmpty())
				processColumns(extTable);
			if (extTable.getPKColumnList().isEmpty())
				processPrimaryKeys(extTable);
			if (extTable.getForeignKeyList().isEmpty()){
				processForeignKeys(extTable);				
			}
			processBridgeTable(extTable, table);
		}
	}
	
	/**
	 * For each distinct FK_NAME of this table, locates or adds the referenced table and fills its
	 * columns and primary keys where empty. Unlike processExportedKeys, it does not read the
	 * referenced table's own foreign keys, then tests it as a bridge.
	 */
	protected void processReferencedTables(ITable table){

		if (partialRefresh && !tablesToRefresh.contains(getQualifiedName(table).toUpperCase())){
			eventSocketClient.sendTaskWorked("Tables", 1);
			return;
		}
		
		IDatabase db = table.getDatabase();
		
		List foreignKeys = table.getForeignKeyList();
		Set fkNames = new HashSet();
		for (Iterator iterator = foreignKeys.iterator(); iterator.hasNext();) {
			IForeignKey fk = (IForeignKey) iterator.next();
			if (fkNames.contains(fk.getName()))
				continue;
			fkNames.add(fk.getName());
			
			String refTableSchema = fk.getForeignSchemaName();
			String refTableName = fk.getForeignTableName();			
			ITable extTable = db.getTableByName(refTableName, refTableSchema);
			if (extTable == null){
				extTable = new Table();
				extTable.setSchema(refTableSchema);
				extTable.setName(refTableName);
				extTable.setType(getTableType(refTableSchema, refTableName));
				db.addTable(extTable);					
			}
			if (extTable.getColumnList().isEmpty())
				processColumns(extTable);
			if (extTable.getPKColumnList().isEmpty()){
				processPrimaryKeys(extTable);								
			}
			processBridgeTable(extTable, table);
			extTable.setRefreshed(true);
			
		}
	}

	/**
	 * A table counts as a bridge when its foreign keys carry exactly two names, their local
	 * columns match the primary key count, and every table column is one of those local columns.
	 * The far side is then loaded. Example: ORDER_ITEM(ORDER_ID, ITEM_ID), with keys to ORDERS and
	 * ITEMS and source ORDERS, loads ITEMS and returns true.
	 */
	protected boolean processBridgeTable(ITable table, ITable source){

		Set fkNames = new HashSet();
		Set fkColumns = new HashSet();
		List foreignKeys = table.getForeignKeyList();
		for (Iterator iterator = foreignKeys.iterator(); iterator.hasNext();){
			IForeignKey fk = (IForeignKey) iterator.next();
			fkNames.add(fk.getName());
			fkColumns.add(fk.getLocalColumnName());
		}
		
		if (fkNames.size() != 2)
			return false;
		
		// The sizes are compared first; the removal loop below leaves columns empty only when no
		// column lies outside the foreign keys.
		if (fkColumns.size() == table.getPKColumnList().size()){
			Set columns = new HashSet();
			for (Iterator iterator = table.getColumnList().iterator(); iterator.hasNext();) {
				IColumn column = (IColumn) iterator.next();
				columns.add(column.getName());
			}
			
			Iterator iterator2 = foreignKeys.iterator();
			for (; iterator2.hasNext();) {
				IForeignKey fk = (IForeignKey) iterator2.next();
				columns.remove(fk.getLocalColumnName());
				fkColumns.remove(fk.getLocalColumnName());
			}
			if (fkColumns.isEmpty() && columns.isEmpty()){
				String targetSchema = null;
				String tragetTable = null;
				iterator2 = foreignKeys.iterator();
				// Schema and name are picked separately: a value equal to the source's is skipped,
				// so when the target shares the source's schema, targetSchema stays null.
				for (; iterator2.hasNext();) {
					IForeignKey fk = (IForeignKey) iterator2.next();
					if (! StringUtils.equals(fk.getForeignSchemaName(), source.getSchema()))
						targetSchema = fk.getForeignSchemaName();					
					if (! fk.getForeignTableName().equals(source.getName()))
						tragetTable = fk.getForeignTableName();
				}
				
				IDatabase db = table.getDatabase();
				ITable extTable = db.getTableByName(tragetTable, targetSchema);
				if (extTable == null){
					extTable = new Table();
					extTable.setSchema(targetSchema);
					extTable.setName(tragetTable);
					extTable.setType(getTableType(targetSchema, tragetTable));
					db.addTable(extTable);					
				}
				if (extTable.getColumnList().isEmpty())
					processColumns(extTable);
				if (extTable.getPKColumnList().isEmpty())
					processPrimaryKeys(extTable);				
				
				extTable.setRefreshed(true);
				return true;
			}
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Returns TABLE_TYPE from the first matching row; it gives null when nothing matches or on
	 * error. A null types array means every type.
	 */
	protected String getTableType(String schema, String name){
		ResultSet resultSet = null;
		try {
			resultSet = getMetaData().getTables(getCatalog(), schema, name, null);
			boolean hasNext = resultSet.next();
			if (!hasNext)
				return null;
			return resultSet.getString("TABLE_TYPE");
		} catch (SQLException e) {
			logSQLException("Could not read the type of table '" + name + "' under the schema '" + schema + "'", e);
			return null;
		} finally {
			DBUtils.safeClose(resultSet);
		}		
	}

	/**
	 * Hook for subclasses: the catalog every metadata call reads; by default null, which does not
	 * narrow the search.
	 */
	protected String getCatalog() {
		return null;
	}

	/**
	 * Hook for subclasses; the default passes the schema unchanged to the column, index and key
	 * lookups, while processTables passes the schema to getTables directly.
	 */
	protected String getSchemaPattern(String schemaName) {
		return schemaName;
	}

	/**
	 * Examples: quote "\"", schema HR, name EMP gives "HR"."EMP"; a blank schema gives "EMP"; a
	 * blank or null quote gives plain EMP, dropping the schema too.
	 */
	protected String getFullyQualifiedName(String identifierQuoteString, ITable table) {
		if (table.getSchema() != null && !table.getSchema().trim().equals("") &&
				identifierQuoteString != null && !identifierQuoteString.trim().equals(""))
			return new StringBuffer(identifierQuoteString).
				append(table.getSchema()).append(identifierQuoteString).
				append(".").
				append(identifierQuoteString).
				append(table.getName()).append(identifierQuoteString).
			  	toString();
		else if (identifierQuoteString != null && !identifierQuoteString.trim().equals(""))
			return new StringBuffer(identifierQuoteString).
				append(table.getName()).append(identifierQuoteString).
			  	toString();
		else
			return table.getName();
	}
	
	//============================================================================= 
	// Protected Methods
	//============================================================================= 

	protected boolean matches(String regex, String value) {
		// A null value is matched as an empty value, and a null regex accepts everything;
		// String.matches needs a full match, so "EMP.*" accepts EMP_X but not X_EMP.
		if (value == null)
			value = "";
		if (regex != null) {
			if (!value.matches(regex))
				return false;
		}
		return true;
	}

	protected final Log getLog() {
		return log;
	}

	/**
	 * Every catch block in this class reports through here, so a subclass can change error
	 * handling in one place.
	 */
	protected void logSQLException(String msg, SQLException e) {
		getLog().error(msg, e);
	}

	protected final DatabaseMetaData getMetaData() {
		return metaData;
	}

	protected final Map getProperties() {
		return properties;
	}

	/**
	 * Deduplicates procedures per schema by a "schema-name-type" key, built from the loop's schema
	 * rather than the row's, so overloads with the same name and result type in one schema are
	 * kept once. Example key: "HR-GET_EMP-result". Unknown type codes leave strType null, and the
	 * key ends in "null".
	 */
	protected void processStoredProcedure(IDatabase db, List schemas) {
		String schemaRegex = (String) getProperties().get("schemaRegex");
		Set retrievedProcedures = new HashSet();
		for (Iterator i = schemas.iterator(); i.hasNext();) {
			String schema = (String) i.next();
			if (!matches(schemaRegex, schema))
				continue;
				ResultSet resultSet = null;
				try {
					resultSet = getMetaData().getProcedures(getCatalog(),
														   schema, 
															"%");
					while (resultSet.next()) {
						String catalog = resultSet.getString("PROCEDURE_CAT");
						String name = resultSet.getString("PROCEDURE_NAME");
						String schemaName = resultSet.getString("PROCEDURE_SCHEM");
						int intType = resultSet.getInt("PROCEDURE_TYPE");
						String strType = null;
						switch (intType) {
							case DatabaseMetaData.procedureNoResult:
								strType = "noResult";
								break;
							case DatabaseMetaData.procedureReturnsResult:
								strType = "result";
								break;
							case DatabaseMetaData.procedureResultUnknown:
								strType = "unknown";
								break;
							default:
								break;
						}
						String key = new StringBuffer(String.valueOf(schema))
												    .append("-")
												    .append(name)
												    .append("-")
												    .append(strType).toString();
						if (retrievedProcedures.contains(key))
							continue;
						retrievedProcedures.add(key);
						StoredProcedure sp = new StoredProcedure();
						sp.setCatalog(catalog);
						sp.setSchema(schemaName);
						sp.setName(name);
						sp.setResultType(strType);
						sp.setDatabase(db);
						postUpdateStoredProcedure(sp);
						db.addStoredProcedure(sp);								
					}
				} catch (SQLException e) {
					logSQLException("Could not read database procedures", e);
				} finally {
					DBUtils.safeClose(resultSet);
				}							
		}

	}

	/**
	 * Hook for subclasses to add details to each procedure before it is added to the database.
	 */
	protected void postUpdateStoredProcedure(StoredProcedure sp) {
		// no default implementation defined
	}
	
	/**
	 * Gives "HR.EMP", or just "EMP" when the schema is blank; callers upper-case it to compare
	 * with tablesToRefresh.
	 */
	protected String getQualifiedName(ITable table) {
		String schema = table.getSchema();
		String name = table.getName();
		if (!StringUtils.isBlank(schema))
			return new StringBuffer(schema).append(".").append(name).toString();
		else
			return name;
	}	
}
