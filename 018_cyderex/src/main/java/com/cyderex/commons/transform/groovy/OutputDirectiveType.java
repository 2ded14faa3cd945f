package com.cyderex.commons.transform.groovy;

/**
 * A directive for output script parameter declaration.
 */
class OutputDirectiveType extends AbstractParamDirectiveType {

	public String getName() {
		return "output";
	}

	public String getDescription() {
		return "Declares script output parameters.";
	}
	
	/**
	 * Records each declared output parameter and its type in the script context; the first
	 * declaration wins and a repeat only warns.
	 */
	protected void processParameter(String name, IGroovyParameterAdapter.IType type, GroovyScriptParser.Context ctx,GroovyProblemCollector collector) {
		if (ctx.outputParameters.containsKey(name)) {
			collector.addWarning(new StringBuffer("Output parameter ").append(name).append(" has already been declared").toString());
		}
		else {
			ctx.outputParameters.put(name,type);
		}
	}
}
