/*
 * A variable member with a type, whether that type was declared, and a description.
 */
package com.cyderex.commons.mf.ui.groovymodel;

public interface IVariable extends IMember {
	public String getType();

	public boolean isTypeDeclared();

	public String getDescription();

}
