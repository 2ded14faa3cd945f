package com.cyderex.commons.base.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * JDBC helpers.
 */
public final class Connections {

	/**
	 * Constructor.
	 */
	private Connections() {
	}

	/**
	 * Closes the given ResultSet without raising any exception.
	 *
	 * @param rs
	 *            the ResultSet to close (maybe null)
	 */
	public static final void closeQuietly(ResultSet rs) {
		// Catches Throwable, so even Errors from the driver are swallowed; a null argument does
		// nothing.
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Throwable t) {
			// Ignored
		}
	}

	/**
	 * Closes the given Statement without raising any exception.
	 *
	 * @param stmt
	 *            the Statement to close (maybe null)
	 */
	public static final void closeQuietly(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Throwable t) {
			// Ignored
		}
	}

	/**
	 * Closes the given Connection without raising any exception.
	 *
	 * @param conn
	 *            the Connection to close (maybe null)
	 */
	public static final void closeQuietly(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Throwable t) {
			// Ignored
		}
	}

	/**
	 * Performs a rollback ignoring any exception.
	 *
	 * @param conn
	 *            the Connection
	 */
	public static final void safeRollback(Connection conn) {
		// Null does nothing; any failure from rollback is discarded, and the connection is not
		// closed here.
		if (conn != null) {
			try {
				conn.rollback();
			} catch (Throwable th) {
				// Ignored
			}
		}
	}
}
