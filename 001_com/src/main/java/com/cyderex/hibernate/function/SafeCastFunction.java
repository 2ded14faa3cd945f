/*
 * Renders safe_cast(arg) either as an SQL cast to a type the dialect chooses or as the bare
 * argument, and always reports a string result to Hibernate.
 */
package com.cyderex.hibernate.function;

import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.QueryException;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.type.Type;

/**
 * HQL function safe_cast(arg): casts its one argument to the SQL type the dialect names in
 * {@link #getSQLType(SessionFactoryImplementor)}, e.g. cast(name as varchar(MAX)), so that string
 * and text columns can be compared and passed to upper() alike. A function built with
 * {@code cast} false renders the argument as is.
 */
public abstract class SafeCastFunction implements SQLFunction {

	/**
	 * Set at construction. When false, render returns the argument text unchanged and never calls
	 * getSQLType.
	 */
	private final boolean cast;

	public SafeCastFunction(boolean cast) {
		this.cast = cast;
	}

	/**
	 * The SQL type the argument is cast to.
	 */
	protected abstract String getSQLType(SessionFactoryImplementor factory);

	/**
	 * The column type is ignored, so the result is typed as a string whatever is passed in.
	 */
	public Type getReturnType(Type columnType, Mapping mapping) {
		return Hibernate.STRING;
	}

	public boolean hasArguments() {
		return true;
	}

	public boolean hasParenthesesIfNoArguments() {
		return true;
	}

	public String render(List args, SessionFactoryImplementor factory) {
		// Zero arguments or two arguments both fail here, before any SQL text is built.
		if (args.size() != 1) {
			throw new QueryException("safe_cast() requires one argument");
		}
		if (!cast) {
			return args.get(0).toString();
		}
		return new StringBuilder("cast(").append(args.get(0)).append(" as ").append(getSQLType(factory)).append(')')
				.toString();
	}

	public String toString() {
		return "safe_cast";
	}

}
