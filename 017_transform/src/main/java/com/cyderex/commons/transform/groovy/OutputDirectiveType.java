/*
 * Records each parameter named by the output directive, with its type, in the context's
 * outputParameters map. A repeated name only produces a warning, and the first type is kept.
 */
package com.cyderex.commons.transform.groovy;

class OutputDirectiveType extends AbstractParamDirectiveType {

    public String getName() {
        return "output";
    }

    public String getDescription() {
        return "Declares script output parameters.";
    }

    @Override
    protected void processParameter(String name, IGroovyParameterAdapter.IType type, GroovyScriptParser.Context ctx,
            GroovyProblemCollector collector) {
        if (ctx.outputParameters.containsKey(name)) {
            collector.addWarning(new StringBuilder("Output parameter ").append(
                    name).append(" has already been declared").toString());
        } else {
            ctx.outputParameters.put(name, type);
        }
    }

}
