/*
 * Records a Groovy function found in a CodeUnit: Member holds its owner and name, and the
 * parameter list is kept as an unmodifiable list.
 */
package com.cyderex.commons.internal.mf.groovymodel;

import com.cyderex.commons.mf.model.groovymodel.IFunction;

import java.util.List;

import org.apache.commons.collections.ListUtils;

public class Function extends Member implements IFunction {

	private List<String> parameters;

	public Function(CodeUnit owner, String name, List<String> parameters) {
		super(owner, name);
		this.parameters = ListUtils.unmodifiableList(parameters);
	}

	@Override
	public List<String> getParameters() {
		return this.parameters;
	}

}
