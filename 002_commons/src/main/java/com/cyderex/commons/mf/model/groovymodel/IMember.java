package com.cyderex.commons.mf.model.groovymodel;

/**
 * Common base of IVariable and IFunction. Each member refers back to its owning ICodeUnit.
 */
public interface IMember {

	/**
	 * @return A non-null name in normal cases (can be null for compilation errors)
	 */
	String getName();

	ICodeUnit getOwner();
}
