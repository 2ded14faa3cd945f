/*
 * Records each parameter named by the input directive, with its type, in the context's
 * inputParameters map. A name declared a second time only produces a warning, and the first type
 * is kept.
 */
package com.cyderex.commons.transform.groovy;

class InputDirectiveType extends AbstractParamDirectiveType {

    public String getName() {
        return "input";
    }

    public String getDescription() {
        return "Declares script input parameters.";
    }

    protected void processParameter(String name, IGroovyParameterAdapter.IType type, GroovyScriptParser.Context ctx,
            GroovyProblemCollector collector) {
        if (ctx.inputParameters.containsKey(name)) {
            collector.addWarning(new StringBuilder("Input parameter ").append(
                    name).append(" has already been declared").toString());
        } else {
            ctx.inputParameters.put(name, type);
        }
    }

}
