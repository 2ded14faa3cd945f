/*
 * Three null-tolerant close helpers for JDBC objects, so that a failing close during cleanup
 * cannot replace an exception already on its way.
 */
package com.cyderex.commons.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * JDBC helpers.
 */
public final class SQLUtils {

	private SQLUtils() {
	}

	/**
	 * Closes the result set, if any, ignoring any error.
	 */
	public static void closeQuietly(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				// Only Exception is caught; an Error thrown by close still propagates.
				resultSet.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Closes the statement, if any, ignoring any error.
	 */
	public static void closeQuietly(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Closes the connection, if any, ignoring any error.
	 */
	public static void closeQuietly(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
	}
}
