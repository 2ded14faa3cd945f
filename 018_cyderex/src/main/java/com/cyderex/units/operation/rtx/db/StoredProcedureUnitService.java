/*
 * Runs a configured database stored procedure or function through a JDBC callable statement and
 * returns its outputs as a result bean. The constructor reads the descriptor once into parallel
 * arrays of parameter name/type rows and their JDBC positions, and sets flags for the database
 * kind and result style. Each call to execute takes the session of a surrounding transaction if
 * inTransaction created one, otherwise it opens its own. It then builds the call string, binds
 * inputs through reflective setters, and reads outputs either from out parameters or from a result
 * set. BLOB values travel through temporary files, and any streams or temporary BLOBs opened while
 * binding are released after the call.
 */
package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.ExternalBLOBData;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.dbcp.PoolableConnection;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * Executes a stored procedure to insert, update or delete one or more records to the database. The
 * unit may be configured to handle the following situations: - input parameters - output parameters
 * returned directly as a dataset (dataset) - output parameters returned all in tuples (plain)
 */
public class StoredProcedureUnitService extends AbstractDBService
		implements RTXOperationUnitService, RTXTransactionAware {

	/**
	 * Maps descriptor type names to java.sql.Types codes, used when registering out parameters and
	 * when binding SQL NULL for empty inputs.
	 */
	protected static final Map XOPEN_TYPES = new HashMap();

	/**
	 * Target Java class per descriptor type, used both to find setter signatures and to convert
	 * string inputs with ConvertUtils.
	 */
	protected static final Map JAVA_TYPES = new HashMap();

	/**
	 * CallableStatement getters keyed by descriptor type; the "" key holds getString and is the
	 * fallback for unknown types.
	 */
	protected static final Map STATEMENT_GETTER_METHODS = new HashMap();

	/**
	 * Same getters as above but looked up on ResultSet, used when outputs come back as rows.
	 */
	protected static final Map RESULT_SET_GETTER_METHODS = new HashMap();

	/**
	 * PreparedStatement setters found by (int, JAVA_TYPES class); "blob" has no entry because
	 * setParameterValue binds BLOBs before reaching the setter map.
	 */
	protected static final Map STATEMENT_SETTER_METHODS = new HashMap();

	protected static final int NAME = 0;

	protected static final int TYPE = 1;

	static {
		XOPEN_TYPES.put("decimal", new Integer(java.sql.Types.NUMERIC));
		XOPEN_TYPES.put("blob", new Integer(java.sql.Types.BLOB));
		XOPEN_TYPES.put("boolean", new Integer(java.sql.Types.BOOLEAN));
		XOPEN_TYPES.put("date", new Integer(java.sql.Types.DATE));
		XOPEN_TYPES.put("float", new Integer(java.sql.Types.DOUBLE));
		XOPEN_TYPES.put("integer", new Integer(java.sql.Types.INTEGER));
		XOPEN_TYPES.put("password", new Integer(java.sql.Types.VARCHAR));
		XOPEN_TYPES.put("string", new Integer(java.sql.Types.VARCHAR));
		XOPEN_TYPES.put("text", new Integer(java.sql.Types.LONGVARCHAR));
		XOPEN_TYPES.put("time", new Integer(java.sql.Types.TIME));
		XOPEN_TYPES.put("timestamp", new Integer(java.sql.Types.TIMESTAMP));
		XOPEN_TYPES.put("url", new Integer(java.sql.Types.VARCHAR));
		JAVA_TYPES.put("decimal", java.math.BigDecimal.class);
		JAVA_TYPES.put("blob", java.lang.String.class);
		JAVA_TYPES.put("boolean", boolean.class);
		JAVA_TYPES.put("date", java.sql.Date.class);
		JAVA_TYPES.put("float", float.class);
		JAVA_TYPES.put("integer", int.class);
		JAVA_TYPES.put("password", java.lang.String.class);
		JAVA_TYPES.put("string", java.lang.String.class);
		JAVA_TYPES.put("text", java.lang.String.class);
		JAVA_TYPES.put("time", java.sql.Time.class);
		JAVA_TYPES.put("timestamp", java.sql.Timestamp.class);
		JAVA_TYPES.put("url", java.lang.String.class);
		// The "" entries registered here and for setters give the fallback method whenever a type
		// name has no mapping of its own.
		registerGetterMethods("", "getString");
		registerGetterMethods("decimal", "getBigDecimal");
		registerGetterMethods("blob", "getBlob");
		registerGetterMethods("boolean", "getBoolean");
		registerGetterMethods("date", "getDate");
		registerGetterMethods("float", "getDouble");
		registerGetterMethods("integer", "getInt");
		registerGetterMethods("password", "getString");
		registerGetterMethods("string", "getString");
		registerGetterMethods("text", "getString");
		registerGetterMethods("time", "getTime");
		registerGetterMethods("timestamp", "getTimestamp");
		registerGetterMethods("url", "getString");
		registerSetterMethods("", "setString");
		registerSetterMethods("decimal", "setBigDecimal");
		registerSetterMethods("boolean", "setBoolean");
		registerSetterMethods("date", "setDate");
		// Float inputs are bound with setFloat on a float, while float outputs are registered as
		// DOUBLE and read with getDouble.
		registerSetterMethods("float", "setFloat");
		registerSetterMethods("integer", "setInt");
		registerSetterMethods("password", "setString");
		registerSetterMethods("string", "setString");
		registerSetterMethods("text", "setString");
		registerSetterMethods("time", "setTime");
		registerSetterMethods("timestamp", "setTimestamp");
		registerSetterMethods("url", "setString");
	}

	/**
	 * Resolved from the manager as "<database id>.hibernate"; it supplies sessions, the dialect
	 * and the transaction hooks.
	 */
	protected HibernateService hbService;

	/**
	 * Procedure name, inserted verbatim after "call " in the escape string built by execute.
	 */
	protected String statement;

	/**
	 * True when ResultType is "plain": outputs are out parameters of the call, not result set
	 * columns.
	 */
	protected boolean plainResult;

	/**
	 * One {id, type} row per InputParameter element; inputIndices holds the matching JDBC position
	 * at the same array index.
	 */
	protected String[][] inputParamList;

	protected String[][] outputParamList;

	protected String[][] inOutputParamList;

	protected int[] inputIndices;

	protected int[] outputIndices;

	protected int[] inOutputIndices;

	/**
	 * Selects temporary-BLOB binding for BLOB inputs and freeing those BLOBs in close(List).
	 */
	protected boolean oracle;

	/**
	 * When set, the call returns a cursor through position 1 and rows are read from it.
	 */
	protected boolean oracleResultSet;

	/**
	 * Together with supportsNumericOutput, this lets registerOutputParameter downgrade BOOLEAN to
	 * BIT and NUMERIC to VARCHAR.
	 */
	protected boolean supportsBooleanOutput;

	protected boolean supportsNumericOutput;

	/**
	 * Set when ResultType is "plainMySQLFunction": the call gets a "? = " prefix and outputs are
	 * read as out parameters.
	 */
	protected boolean plainMySQLFuncion;

	public StoredProcedureUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);

		Element dbElem = DescriptorHelper.getChild(descr, "Database", true, this);
		String dbId = dbElem.getText();
		hbService = (HibernateService) mgr.getService(dbId + ".hibernate", HibernateService.class);
		String dbType = dbElem.valueOf("@type");
		// A missing type attribute yields an empty string from dom4j and lands in the last branch,
		// which enables both boolean and numeric outputs.
		if (dbType.startsWith("Microsoft SQL Server")) {
			oracle = false;
			supportsBooleanOutput = false;
			supportsNumericOutput = false;
		} else if (dbType.startsWith("Oracle")) {
			oracle = true;
			supportsBooleanOutput = false;
			supportsNumericOutput = true;
		} else {
			oracle = false;
			supportsBooleanOutput = true;
			supportsNumericOutput = true;
		}
		statement = DescriptorHelper.getChildValue(descr, "Statement", true, this);
		plainResult = "plain".equals(DescriptorHelper.getChildValue(descr, "ResultType", true, this));
		String dialect = hbService.getDialect().getClass().getName();
		// Derived from the Hibernate dialect class name, not from the type attribute, so it
		// depends only on the configured dialect and the result style.
		oracleResultSet = plainResult == false && dialect.toLowerCase().indexOf("oracle") != -1;
		// ResultType is read a second time; "plainMySQLFunction" leaves plainResult false, so out
		// parameters are not counted in the placeholder list.
		plainMySQLFuncion = "plainMySQLFunction".equals(DescriptorHelper.getChildValue(descr, "ResultType", true, this));

		List inputParams = DescriptorHelper.getChildren(descr, "InputParameter", false, this);
		inputParamList = new String[inputParams.size()][2];
		inputIndices = new int[inputParams.size()];
		for (int i = 0; i < inputParams.size(); i++) {
			Element elem = (Element) inputParams.get(i);
			inputParamList[i][NAME] = elem.valueOf("@id");
			inputParamList[i][TYPE] = elem.valueOf("@type");
			try {
				// A missing or non-numeric position gives a NumberFormatException, which is logged
				// and rethrown as RTXException, so construction fails.
				inputIndices[i] = Integer.parseInt(elem.valueOf("@position"));
			} catch (NumberFormatException nfe) {
				RTXException e = new RTXException(nfe);
				logError("Error reading the 'position' descriptor attribute for an input parameter", nfe);
				throw e;
			}
		}

		List outputParams = DescriptorHelper.getChildren(descr, "OutputParameter", false, this);
		outputParamList = new String[outputParams.size()][2];
		outputIndices = new int[outputParams.size()];
		for (int i = 0; i < outputParams.size(); i++) {
			Element elem = (Element) outputParams.get(i);
			outputParamList[i][NAME] = elem.valueOf("@id");
			outputParamList[i][TYPE] = elem.valueOf("@type");
			try {
				outputIndices[i] = Integer.parseInt(elem.valueOf("@position"));
			} catch (NumberFormatException nfe) {
				RTXException e = new RTXException(nfe);
				logError("Error reading the 'position' descriptor attribute for an output parameter", nfe);
				throw e;
			}
		}

		// In/out parameters are bound as inputs and, in plain styles, also registered and read as
		// outputs at the same position.
		List inOutputParams = DescriptorHelper.getChildren(descr, "InputOutputParameter", false, this);
		inOutputParamList = new String[inOutputParams.size()][2];
		inOutputIndices = new int[inOutputParams.size()];
		for (int i = 0; i < inOutputParams.size(); i++) {
			Element elem = (Element) inOutputParams.get(i);
			inOutputParamList[i][NAME] = elem.valueOf("@id");
			inOutputParamList[i][TYPE] = elem.valueOf("@type");
			try {
				inOutputIndices[i] = Integer.parseInt(elem.valueOf("@position"));
			} catch (NumberFormatException nfe) {
				RTXException e = new RTXException(nfe);
				logError("Error reading the 'position' descriptor attribute for an input/output parameter", nfe);
				throw e;
			}
		}
	}

	/**
	 * Creates one DBTransaction per operation context if none exists yet; execute later finds its
	 * session and leaves commit and close to that transaction.
	 */
	public void inTransaction(Map operationContext, Map sessionContext) throws RTXException {
		DBTransaction tr = locateDBTransaction(hbService, operationContext);
		if (tr == null) {
			createAndStoreDBTransaction(hbService, operationContext);
		}
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		// Records whether the session belongs to a surrounding transaction; commit, rollback and
		// close act only on sessions opened here.
		boolean inTransaction = false;
		Session hbSession = null;
		CallableStatement stmt = null;
		ResultSet resultSet = null;
		List closeables = new ArrayList();
		try {
			hbSession = locateTransactionSession(hbService, operationContext);
			if (hbSession != null) {
				inTransaction = true;
			} else {
				hbSession = openSession(hbService, operationContext, sessionContext);
			}
			// Prepare statement
			StringBuffer buf = new StringBuffer();
			// Builds a JDBC escape call. For example, with two inputs, one plain output and no
			// prefix, it becomes "{call proc(?, ?, ?)}"; with the cursor prefix and one input it
			// becomes "{? = call proc(?)}".
			buf.append('{');
			if (oracleResultSet || plainMySQLFuncion) {
				buf.append("? = ");
			}
			buf.append("call ");
			buf.append(statement);
			buf.append('(');
			// The leading "? = " is not part of this count, and outputs add placeholders only for
			// the "plain" style.
			int paramsCount = inputParamList.length + inOutputParamList.length
					+ (plainResult ? outputParamList.length : 0);
			for (int i = 0; i < paramsCount; i++) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append('?');
			}
			buf.append(")}");
			logDebug("Executing procedure: " + buf.toString());
			stmt = hbSession.connection().prepareCall(buf.toString());
			// Set parameter values
			for (int i = 0; i < inputParamList.length; i++) {
				setParameterValue(stmt, inputParamList[i], inputIndices[i], operationContext, sessionContext, closeables);
			}
			for (int i = 0; i < inOutputParamList.length; i++) {
				setParameterValue(stmt, inOutputParamList[i], inOutputIndices[i], operationContext, sessionContext,
						closeables);
			}
			// Prepare return parameters
			if (plainResult || plainMySQLFuncion) {
				for (int i = 0; i < outputParamList.length; i++) {
					registerOutputParameter(stmt, outputParamList[i], outputIndices[i]);
				}
				for (int i = 0; i < inOutputParamList.length; i++) {
					registerOutputParameter(stmt, inOutputParamList[i], inOutputIndices[i]);
				}
			} else if (oracleResultSet) {
				// -10 is the Oracle cursor type
				stmt.registerOutParameter(1, -10);
			}
			// Execute statement
			stmt.execute();
			// Retrieve return parameters
			List dataList = new ArrayList();
			// The plain styles yield exactly one row, built from the registered out parameters;
			// BLOB values are copied to temporary files before the statement closes.
			if (plainResult || plainMySQLFuncion) {
				Map data = new HashMap();
				for (int i = 0; i < outputParamList.length; i++) {
					Object value = invokeStatementGetter(outputParamList[i][TYPE], stmt, outputIndices[i]);
					if (value instanceof Blob) {
						Blob blob = (Blob) value;
						value = toBLOBData(operationContext, blob);
					}
					data.put(outputParamList[i][NAME], value);
					logOutput(outputParamList[i], outputIndices[i], value);
				}
				for (int i = 0; i < inOutputParamList.length; i++) {
					Object value = invokeStatementGetter(inOutputParamList[i][TYPE], stmt, inOutputIndices[i]);
					if (value instanceof Blob) {
						Blob blob = (Blob) value;
						value = toBLOBData(operationContext, blob);
					}
					data.put(inOutputParamList[i][NAME], value);
					logOutput(inOutputParamList[i], inOutputIndices[i], value);
				}
				dataList.add(data);
			} else {
				if (oracleResultSet) {
					resultSet = (ResultSet) stmt.getObject(1);
				} else {
					resultSet = stmt.getResultSet();
				}
				// A null result set leaves dataList empty, so every output in the bean becomes a
				// zero-length array.
				if (resultSet != null) {
					while (resultSet.next()) {
						Map data = new HashMap();
						for (int i = 0; i < outputParamList.length; i++) {
							// In dataset mode the configured positions are read as result set
							// column numbers, once per row.
							Object value = invokeResultSetGetter(outputParamList[i][TYPE], resultSet, outputIndices[i],
									operationContext);
							if (value instanceof Blob) {
								Blob blob = (Blob) value;
								value = toBLOBData(operationContext, blob);
							}
							data.put(outputParamList[i][NAME], value);
							logOutput(outputParamList[i], outputIndices[i], value);
						}
						for (int i = 0; i < inOutputParamList.length; i++) {
							Object value = invokeResultSetGetter(inOutputParamList[i][TYPE], resultSet,
									inOutputIndices[i], operationContext);
							if (value instanceof Blob) {
								Blob blob = (Blob) value;
								value = toBLOBData(operationContext, blob);
							}
							data.put(inOutputParamList[i][NAME], value);
							logOutput(inOutputParamList[i], inOutputIndices[i], value);
						}
						dataList.add(data);
					}
				}
			}
			// Prepare the result bean
			ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
			// Pivots rows into one array per output name. For example, two rows {c=1} and {c=2}
			// give c -> [1, 2], and plain mode always gives length-1 arrays.
			for (int j = 0; j < outputParamList.length; j++) {
				String name = outputParamList[j][NAME];
				Object[] values = new Object[dataList.size()];
				for (int i = 0; i < dataList.size(); i++) {
					Map map = (Map) dataList.get(i);
					values[i] = map.get(name);
				}
				bean.put(name, values);
			}
			for (int j = 0; j < inOutputParamList.length; j++) {
				String name = inOutputParamList[j][NAME];
				Object[] values = new Object[dataList.size()];
				for (int i = 0; i < dataList.size(); i++) {
					Map map = (Map) dataList.get(i);
					values[i] = map.get(name);
				}
				bean.put(name, values);
			}
			bean.put("resultCode", "success");
			// Commits only when the session was opened here; a surrounding transaction commits on
			// its own.
			commit(hbSession, !inTransaction);
			return bean;
		} catch (Throwable e) {
			rollback(hbSession, !inTransaction);
			logError("Unable to execute the stored procedure unit service", e);
			ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean(false);
			bean.setErrorMessage(e.getLocalizedMessage());
			bean.setException(e);
			return bean;
		} finally {
			// The result set and statement are closed before the bound streams and temporary
			// BLOBs, and the session is closed last, and only when opened here.
			close(resultSet, stmt);
			close(closeables);
			close(hbSession, !inTransaction);
		}
	}

	protected RTXBLOBData toBLOBData(Map operationContext, Blob blob)
			throws SQLException, IOException, FileNotFoundException, RTXException {
		return toBLOBData(operationContext, blob.getBinaryStream());
	}

	/**
	 * Copies the stream into a new temporary file registered with the operation context and wraps
	 * that file; a null stream returns null. Both streams are closed in every case.
	 */
	protected RTXBLOBData toBLOBData(Map operationContext, InputStream inStream)
			throws SQLException, IOException, FileNotFoundException, RTXException {
		RTXBLOBData blobData = null;
		OutputStream outStream = null;
		try {
			if (inStream != null) {
				File tempFile = File.createTempFile("wr-blob", "blob");
				BLOBHelper.registerVirtualFile(operationContext, tempFile);
				outStream = new FileOutputStream(tempFile);
				IOUtils.copy(inStream, outStream);
				blobData = new ExternalBLOBData(tempFile, getManager());
			}
		} finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
		}
		return blobData;
	}

	/**
	 * The result set, then the statement; either may be null. Errors are logged, not thrown.
	 */
	protected void close(ResultSet resultSet, PreparedStatement stmt) {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (SQLException e) {
			logError("Unable to close the result set", e);
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			logError("Unable to close the statement", e);
		}
	}

	/**
	 * Releases what setParameterValue collected: streams are closed quietly, and BLOBs are freed
	 * through the static freeTemporary method only when oracle is set. Other objects are skipped.
	 */
	protected void close(List closeables) {
		Iterator i = closeables.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof InputStream) {
				IOUtils.closeQuietly((InputStream) obj);
			} else if (obj instanceof OutputStream) {
				IOUtils.closeQuietly((OutputStream) obj);
			} else if (obj instanceof Blob && oracle) {
				try {
					Class blobClass = Class.forName("oracle.sql.BLOB");
					Method freeTemporaryMethod = blobClass.getMethod("freeTemporary", blobClass);
					freeTemporaryMethod.invoke(null, obj);
				} catch (Throwable e) {
					logError("Unable to free temporary BLOB", e);
				}
			}
		}
	}

	protected void logOutput(String[] param, int index, Object value) {
		if (getLog().isDebugEnabled()) {
			// Password values are masked in the log
			String shown = (param != null && param.length > TYPE && "password".equals(param[TYPE])) ? "****"
					: ArrayUtils.toString(value);
			logDebug("Output value: " + ArrayUtils.toString(param) + "[index:" + index + "]=" + shown);
		}
	}

	/**
	 * Variant of the String[] overload that reads the type from a descriptor element's "type"
	 * attribute; the type mapping and downgrades are the same.
	 */
	protected void registerOutputParameter(CallableStatement stmt, Element outputParam, int outputIndex)
			throws SQLException {
		Integer intObj = (Integer) XOPEN_TYPES.get(outputParam.attributeValue("type"));
		// Unknown types register as VARCHAR. On a database without boolean or numeric output
		// support, "boolean" becomes BIT and "decimal" becomes VARCHAR.
		int type = (intObj != null) ? intObj.intValue() : Types.VARCHAR;
		if (!supportsBooleanOutput && type == Types.BOOLEAN) {
			type = Types.BIT;
		} else if (!supportsNumericOutput && type == Types.NUMERIC) {
			type = Types.VARCHAR;
		}
		stmt.registerOutParameter(outputIndex, type);
	}

	/**
	 * Looks up the same no-argument-plus-index getter on both CallableStatement and ResultSet; if
	 * a lookup fails, the stack trace is printed and the type falls back to the "" entry at call
	 * time.
	 */
	private static void registerGetterMethods(String webmlType, String methodName) {
		Class statementClass = CallableStatement.class;
		try {
			Method method = statementClass.getMethod(methodName, new Class[] { int.class });
			STATEMENT_GETTER_METHODS.put(webmlType, method);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		Class resultSetCls = ResultSet.class;
		try {
			Method method = resultSetCls.getMethod(methodName, new Class[] { int.class });
			RESULT_SET_GETTER_METHODS.put(webmlType, method);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The setter signature is (int, class from JAVA_TYPES), with String used for unmapped types; a
	 * failed lookup leaves the type without an entry.
	 */
	private static void registerSetterMethods(String webmlType, String methodName) {
		Class statementClass = PreparedStatement.class;
		try {
			Class javaType = (Class) JAVA_TYPES.get(webmlType);
			if (javaType == null) {
				javaType = String.class;
			}
			Method method = statementClass.getMethod(methodName, new Class[] { int.class, javaType });
			STATEMENT_SETTER_METHODS.put(webmlType, method);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	protected void setParameterValue(PreparedStatement stmt, String[] inputParam, int inputIndex, Map operationContext,
			Map sessionContext, List streams) throws RTXException, SQLException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException, SecurityException, ClassNotFoundException,
			NoSuchMethodException, IOException {
		Object valueObj = operationContext.get(getId() + "." + inputParam[NAME]);
		if ("blob".equals(inputParam[TYPE])) {
			// Empty BLOB data binds SQL NULL. On Oracle the data is copied into a temporary BLOB;
			// elsewhere a file stream is bound, with its length cast to int.
			RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(valueObj, getManager());
			if (BLOBHelper.isEmpty(blobData)) {
				stmt.setNull(inputIndex, java.sql.Types.BLOB);
			} else if (oracle) {
				Blob blob = prepareTemporaryOracleBlob(stmt, blobData, streams);
				stmt.setBlob(inputIndex, blob);
			} else {
				InputStream inStream = blobData.openFileInputStream();
				// The stream must stay open until the statement executes, so it is handed to the
				// caller's list and closed in execute's finally block.
				streams.add(inStream);
				stmt.setBinaryStream(inputIndex, inStream, (int) blobData.getLength());
			}
		} else {
			// Non-BLOB values are turned into a string first and converted back to the typed Java
			// value by invokeStatementSetter.
			String value = BeanHelper.asString(valueObj);
			if (getLog().isDebugEnabled()) {
				// Password values are masked in the log
				String shown = "password".equals(inputParam[TYPE]) ? "****" : ArrayUtils.toString(value);
				logDebug("Setting parameter " + ArrayUtils.toString(inputParam) + "[index:" + inputIndex + "]="
						+ shown);
			}
			// An empty or null string binds SQL NULL with the type's XOPEN code, so an empty value
			// is never converted.
			if (StringUtils.isEmpty(value)) {
				stmt.setNull(inputIndex, ((Integer) XOPEN_TYPES.get(inputParam[TYPE])).intValue());
			} else {
				invokeStatementSetter(value, inputParam[TYPE], stmt, inputIndex);
			}
		}
	}

	/**
	 * Creates a driver-level temporary BLOB and fills it from the BLOB file; the BLOB is added to
	 * streams so close(List) frees it after execution.
	 */
	private Blob prepareTemporaryOracleBlob(PreparedStatement stmt, RTXBLOBData blobData, List streams)
			throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException, RTXException, IOException, SQLException {
		Class blobClass = Class.forName("oracle.sql.BLOB");
		Method createTemporaryMethod = blobClass.getMethod("createTemporary",
				new Class[] { Connection.class, boolean.class, int.class });
		Connection conn = stmt.getConnection();
		// The BLOB factory is given the innermost driver connection rather than the pool wrapper.
		// Pooled connections are unwrapped directly, and others are unwrapped by trying two
		// reflective accessors in turn.
		if (conn instanceof PoolableConnection) {
			conn = ((PoolableConnection) conn).getInnermostDelegate();
		} else {
			conn = getDelegateThroughReflection("getInnermostDelegate", conn);
			conn = getDelegateThroughReflection("getUnderlyingConnection", conn);
		}
		Blob blob = (Blob) createTemporaryMethod.invoke(null, new Object[] { conn, Boolean.FALSE, new Integer(10) });
		streams.add(blob);
		OutputStream outStream = null;
		InputStream inStream = null;
		try {
			inStream = blobData.openFileInputStream();
			// Writes through the BLOB's binaryOutputStream bean property; closing that stream in
			// the finally block completes the write before the BLOB is bound.
			outStream = (OutputStream) BeanHelper.getBeanProperty(blob, "binaryOutputStream", this);
			IOUtils.copy(inStream, outStream);
		} finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
		}
		return blob;
	}

	/**
	 * Returns the connection produced by the named no-argument method, or the given connection
	 * unchanged if the method is absent, fails, or returns something that is not a Connection.
	 */
	private Connection getDelegateThroughReflection(String methodName, Connection conn) {
		try {
			Method method = conn.getClass().getMethod(methodName, new Class[0]);
			Object result = method.invoke(conn, new Object[0]);
			if (result instanceof Connection) {
				return (Connection) result;
			} else {
				return conn;
			}
		} catch (SecurityException | NoSuchMethodException e) {
			return conn;
		} catch (IllegalAccessException | InvocationTargetException e) {
			return conn;
		}
	}

	private Object invokeStatementSetter(String value, String webmlType, PreparedStatement stmt, int inputIndex)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Method method = (Method) STATEMENT_SETTER_METHODS.get(webmlType);
		if (method == null) {
			method = (Method) STATEMENT_SETTER_METHODS.get("");
		}
		Integer indexObj = new Integer(inputIndex);
		Class javaType = (Class) JAVA_TYPES.get(webmlType);
		if (javaType == null) {
			javaType = String.class;
		}
		// ConvertUtils turns the string into the mapped type. For example, "integer" with "42"
		// gives Integer 42, which reflection unboxes for setInt(int, int); unknown types go
		// through setString unchanged.
		return method.invoke(stmt, new Object[] { indexObj, ConvertUtils.convert(value, javaType) });
	}

	protected void registerOutputParameter(CallableStatement stmt, String[] outputParam, int outputIndex)
			throws SQLException {
		Integer intObj = (Integer) XOPEN_TYPES.get(outputParam[TYPE]);
		int type = (intObj != null) ? intObj.intValue() : Types.VARCHAR;
		if (!supportsBooleanOutput && type == Types.BOOLEAN) {
			type = Types.BIT;
		} else if (!supportsNumericOutput && type == Types.NUMERIC) {
			type = Types.VARCHAR;
		}
		stmt.registerOutParameter(outputIndex, type);
	}

	/**
	 * Reads an out parameter through the type's getter, or getString for unknown types. Primitive
	 * getters are boxed, so a SQL NULL read by getInt comes back as 0, not null.
	 */
	protected Object invokeStatementGetter(String webmlType, CallableStatement stmt, int index)
			throws IllegalAccessException, InvocationTargetException {
		Method method = (Method) STATEMENT_GETTER_METHODS.get(webmlType);
		if (method == null) {
			method = (Method) STATEMENT_GETTER_METHODS.get("");
		}
		Integer indexObj = new Integer(index);
		return method.invoke(stmt, new Object[] { indexObj });
	}

	/**
	 * Same lookup as invokeStatementGetter, applied to the current row of the result set, with
	 * index used as the column number.
	 */
	protected Object invokeResultSetGetter(String webmlType, ResultSet resultSet, int index, Map operationContext)
			throws IllegalAccessException, InvocationTargetException, RTXException, FileNotFoundException, SQLException,
			IOException {
		Method method = (Method) RESULT_SET_GETTER_METHODS.get(webmlType);
		if (method == null) {
			method = (Method) RESULT_SET_GETTER_METHODS.get("");
		}
		Integer indexObj = new Integer(index);
		return method.invoke(resultSet, new Object[] { indexObj });
	}

	public void dispose() {
	}

}
