/*
 * A code-unit member with a type, declared-type flag and description.
 */
package com.cyderex.commons.mf.model.groovymodel;

public interface IVariable extends IMember {

	String getType();

	boolean isTypeDeclared();

	String getDescription();

}
