package com.cyderex.commons.transform.groovy;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Generic implementation of a parameter declaration directive,
 * with one or more parameters like "name" or "type name".
 * Subclasses should handle each parameter when processing the directive.
 */
abstract class AbstractParamDirectiveType extends DirectiveType {


    @Override
    public int getPlacement() {
        return DirectiveType.PLACE_TOP;
    }

    @Override
    public int getMinParameters() {
        return 1;
    }

    @Override
    public int getMaxParameters() {
        return -1; //any number of parameters is ok
    }


    /**
     * Protected processing of this directive.
     * Subclasses should implement processParameter instead of this method,
     * and shouldn't override this method.
     */
    @Override
    void process(String[] params, GroovyScriptParser.Context ctx, GroovyProblemCollector collector)
            throws TemplateException {
        // Without an adapter, one error is reported for the whole directive and no parameter is
        // processed.
        if(ctx.parameterAdapter == null) {
            //parameters can't be declared without a parameter adapter
            collector.addError("Parameter declaration is not allowed here.");
            return;
        }

        // Each parameter is validated on its own. An error skips only that parameter, so one
        // directive can report several errors.
        for(int i = 0; i < params.length; i++) {
            /* split it into type/name parts */
            String[] parts = StringUtils.split(params[i]);

            /* prepare type/name parts */
            String type;
            String name;

            // Splits on whitespace, e.g. "String title" gives type "String" and name "title". Zero
            // parts or three or more parts are reported as invalid.
            if(parts.length == 1) {
                /* when we have a unique parameter, it's just the parameter name */
                type = null;
                name = parts[0];
            } else if(parts.length == 2) {
                /* otherwise, first part is parameter type, and second is the parameter name */
                type = parts[0];
                name = parts[1];
            } else {
                collector.addError("Invalid parameter: "+params[i]);
                continue;
            }

            /* check parameter name validity */
            if(!isValidParameterName(name)) {
                collector.addError("Invalid parameter name: "+name);
                continue;
            }

            /* check parameter not with a type keyword */
            IGroovyParameterAdapter.IType t = ctx.parameterAdapter.getType(name);
            // A name that the adapter resolves as a type is rejected, e.g. a parameter called
            // "String".
            if(t != null) {
                collector.addError("Parametrer named like type: "+name);
                continue;
            }

            /* check parameter type validity; an unknown type is reported and left unset */
            IGroovyParameterAdapter.IType typeHandler = null;
            if(type != null) {
                typeHandler = ctx.parameterAdapter.getType(type);
                // An unknown type is reported, but the parameter is still processed with a null
                // type, the same as an untyped one.
                if(typeHandler == null) {
                    collector.addError("Invalid parameter type: "+type);
                }
            }

            /* collect parameter usage information */
            processParameter(name, typeHandler, ctx, collector);
        }
    }

    /**
     * Process a single parameter name + optional type.
     */
    protected abstract void processParameter(String name, IGroovyParameterAdapter.IType type, GroovyScriptParser.Context ctx, GroovyProblemCollector collector);


    /**
     * Returns true if name is a valid groovy parameter name.
     */
    private boolean isValidParameterName(String name) {
        if(name == null || name.length() <= 0)
            return false;
        char firstCh = name.charAt(0);
        // '$' is refused as the first char even though Java allows it to start an identifier.
        if(!Character.isJavaIdentifierStart(firstCh) || firstCh == '$')
            return false;
        for(int i = 1; i < name.length(); i++) {
            char ch = name.charAt(i);
            if(!Character.isJavaIdentifierPart(ch))
                return false;
        }
        return true;
    }



    /**
     * Extracts template parameters as variables.
     */
    @Override
    public Map extractIdentifiers(String paramsString, boolean variables, boolean functions, boolean libraries) {
        Map result = new HashMap();

        /* return quick if there's nothing to do */
        if(!variables) {
            return result;
        }

        /* extract parameters from string */
        String[] params = paramsString.length() > 0 ? PARAMS_PATTERN.split(paramsString.trim()) : new String[0];
        for(int i = 0; i < params.length; i++) {
            /* split it into type/name parts */
            String[] parts = StringUtils.split(params[i]);

            if(parts.length == 1) {
                /* when we have a unique parameter, it's just the parameter name */
                result.put(parts[0], null);
            } else if(parts.length == 2) {
                /* otherwise, first part is parameter type, and second is the parameter name */
                result.put(parts[1], parts[0]);
            }
        }

        return result;
    }

}
