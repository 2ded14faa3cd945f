/*
 * A named member, such as a variable or function, that belongs to a code unit.
 */
package com.cyderex.commons.mf.ui.groovymodel;

public interface IMember {

	public String getName();

	public ICodeUnit getOwner();

}
