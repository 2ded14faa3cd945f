/*
 * Records a Groovy variable found in a CodeUnit: Member holds owner and name, and this class adds
 * the type string, whether that type was declared in the script, and its description.
 */
package com.cyderex.commons.internal.mf.groovymodel;

import com.cyderex.commons.mf.model.groovymodel.IVariable;

public class Variable extends Member implements IVariable {

	private String  type;
	private boolean typeDeclared;
	private String  description;
	
	public Variable(CodeUnit owner, String name, String type, boolean typeDeclared, String description) {
		super(owner, name);
		this.type = type;
		this.typeDeclared = typeDeclared;
		this.description = description;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public boolean isTypeDeclared() {
		return typeDeclared;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

}
