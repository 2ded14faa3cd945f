/*
 * Runs a PostgreSQL stored procedure as a SELECT over a function call and turns the rows it
 * returns into one result bean. The execute method reuses the transaction session found in the
 * operation context or opens its own, builds the call text, binds input and in-out values, then
 * reads every row into a map before pivoting those maps into one array per output name. The
 * inTransaction flag decides whether commit, rollback and close act on the session, so a borrowed
 * session is left to its owner. Failures are returned as a failed bean rather than thrown.
 */
package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.hibernate.Session;

public class PostgreSQLStoredProcedureUnitService extends StoredProcedureUnitService {

	public PostgreSQLStoredProcedureUnitService(String unitId, RTXManager manager, Element descriptor)
			throws RTXException {
		super(unitId, manager, descriptor);
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {

		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		Session hbSession = null;
		// Set only when the session came from an enclosing transaction; commit, rollback and close
		// all receive its negation, so only a session opened here is ended here.
		boolean inTransaction = false;
		// Collects resources opened while binding parameters; they are closed in the finally block
		// after the result set and statement.
		List closeables = new ArrayList();
		try {
			hbSession = locateTransactionSession(hbService, operationContext);
			if (hbSession != null) {
				inTransaction = true;
			} else {
				hbSession = openSession(hbService, operationContext, sessionContext);
			}

			// Compose stored procedure statement string and set parameters
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT ");
			// Without plainResult the procedure is queried as a row source, so with statement "p",
			// one input and one in-out parameter the text becomes "SELECT * FROM p(?, ?)"; with
			// plainResult it is "SELECT p(?, ?)".
			if (!plainResult) {
				buf.append("* FROM ");
			}
			buf.append(statement);
			buf.append('(');
			// Only input and in-out parameters get placeholders; output-only values are read back
			// as result columns.
			int paramsCount = inputParamList.length + inOutputParamList.length;
			for (int i = 0; i < paramsCount; i++) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append('?');
			}
			buf.append(')');

			logDebug(new StringBuffer("Executing procedure: ").append(buf.toString()).toString());

			stmt = hbSession.connection().prepareStatement(buf.toString());
			// Placeholder positions come from inputIndices and inOutputIndices, not from the loop
			// counter, so those arrays must stay aligned with their parameter lists.
			for (int i = 0; i < inputParamList.length; i++) {
				setParameterValue(stmt, inputParamList[i], inputIndices[i], operationContext, sessionContext, closeables);
			}
			for (int i = 0; i < inOutputParamList.length; i++) {
				setParameterValue(stmt, inOutputParamList[i], inOutputIndices[i], operationContext, sessionContext,
						closeables);
			}

			// Execute statement and retrieve output parameters
			resultSet = stmt.executeQuery();
			List dataList = new ArrayList();
			while (resultSet.next()) {
				Map data = new HashMap();

				// Output parameters
				for (int i = 0; i < outputParamList.length; i++) {
					// Each parameter entry holds the output name at [0] and its type at [1]; the
					// type picks the ResultSet getter and the index picks the column.
					Object value = invokeResultSetGetter(outputParamList[i][1], resultSet, outputIndices[i],
							operationContext);
					data.put(outputParamList[i][0], value);
					logOutput(outputParamList[i], outputIndices[i], value);
				}
				for (int i = 0; i < inOutputParamList.length; i++) {
					Object value = invokeResultSetGetter(inOutputParamList[i][1], resultSet, inOutputIndices[i],
							operationContext);
					data.put(inOutputParamList[i][0], value);
					logOutput(inOutputParamList[i], inOutputIndices[i], value);
				}
				dataList.add(data);
			}

			// Build result bean
			ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
			// Pivots the per-row maps into one array per name, keeping row order; with no rows
			// every name maps to an empty array.
			for (int j = 0; j < outputParamList.length; j++) {
				String name = outputParamList[j][0];
				Object[] values = new Object[dataList.size()];
				for (int i = 0; i < dataList.size(); i++) {
					Map map = (Map) dataList.get(i);
					values[i] = map.get(name);
				}
				bean.put(name, values);
			}
			for (int j = 0; j < inOutputParamList.length; j++) {
				String name = inOutputParamList[j][0];
				Object[] values = new Object[dataList.size()];
				for (int i = 0; i < dataList.size(); i++) {
					Map map = (Map) dataList.get(i);
					values[i] = map.get(name);
				}
				bean.put(name, values);
			}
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
			close(resultSet, stmt);
			close(closeables);
			close(hbSession, !inTransaction);
		}
	}

	/**
	 * Changes the getter choice only for the "blob" type, reading the column as a binary stream
	 * and converting it through toBLOBData; every other type goes to the superclass.
	 */
	protected Object invokeResultSetGetter(String webmlType, ResultSet resultSet, int index, Map operationContext)
			throws IllegalAccessException, InvocationTargetException, RTXException, FileNotFoundException, SQLException,
			IOException {
		// Blob values are read as binary streams and converted to BLOB data
		if ("blob".equals(webmlType)) {
			return toBLOBData(operationContext, resultSet.getBinaryStream(index));
		}
		return super.invokeResultSetGetter(webmlType, resultSet, index, operationContext);
	}

}
