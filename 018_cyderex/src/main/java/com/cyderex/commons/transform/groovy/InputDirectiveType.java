/*
 * Records each declared input parameter and its type in the script parser context, keyed by name.
 */
package com.cyderex.commons.transform.groovy;

/**
 * A directive for input script parameter declaration.
 */
class InputDirectiveType extends AbstractParamDirectiveType {

	public String getName() {
		return "input";
	}

	public String getDescription() {
		return "Declares script input parameters.";
	}
	
	protected void processParameter(String name, IGroovyParameterAdapter.IType type, GroovyScriptParser.Context ctx, GroovyProblemCollector collector) {
		// The first declaration wins; a repeat only warns and keeps the earlier type.
		if (ctx.inputParameters.containsKey(name)) {
			collector.addWarning(new StringBuffer("Input parameter ").append(name).append(" has already been declared").toString());
		}
		else {
			ctx.inputParameters.put(name,type);
		}
	}
}
