/*
 * Carries, besides message and cause, where in an SQL script a database task failed, so a caller
 * can report the statement, the comment before it and the script.
 */
package com.cyderex.commons.db;

/**
 * A failure of a database task. When it comes from a statement of an SQL script, it carries the
 * statement's index (zero-based, -1 when no statement is known), the comment line before it, the
 * statement text and the script file.
 */
public class DBException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * None of the constructors sets these four; a thrower fills them through the setters after
	 * construction, and an exception left alone keeps index -1 and null texts.
	 */
	private int statementIndex = -1;
	private String comment;
	private String failedStatement;
	private String scriptName;

	public DBException(String message) {
		super(message);
	}

	public DBException(Throwable cause) {
		super(cause);
	}

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getStatementIndex() {
		return statementIndex;
	}

	public void setStatementIndex(int statementIndex) {
		this.statementIndex = statementIndex;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getFailedStatement() {
		return failedStatement;
	}

	public void setFailedStatement(String failedStatement) {
		this.failedStatement = failedStatement;
	}

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}
}
