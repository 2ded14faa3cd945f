/*
 * Hibernate SQL function "replace_pattern" that renders a fixed SQL pattern, replacing every "?1"
 * with the text of its first argument; the result is always typed as a string.
 */
package com.cyderex.hibernate.function;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.type.Type;

public class ReplacePatternFunction implements SQLFunction {
	private final String pattern;

	public ReplacePatternFunction(String pattern) {
		this.pattern = pattern;
	}

	public String getName() {
		return "replace_pattern";
	}

	public Type getType() {
		return Hibernate.STRING;
	}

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
		// Only the first argument is used, and a null one becomes empty text. For example, pattern
		// "upper(?1)" with argument "name" renders "upper(name)".
		return StringUtils.replace(pattern, "?1", ObjectUtils.toString(args.get(0)));
	}

	public String toString() {
		return getName();
	}

}
