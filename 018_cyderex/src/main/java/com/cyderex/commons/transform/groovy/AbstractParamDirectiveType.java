/*
 * Parses parameter declarations written as "name" or "type name", checks each one, and passes
 * every accepted name to the subclass hook processParameter. The parser context's parameter
 * adapter does two jobs in process: it rejects names that match a known type, and it resolves
 * declared type names. extractIdentifiers does a lighter, unchecked parse of the raw parameter
 * text into a map from name to type name.
 */
package com.cyderex.commons.transform.groovy;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

abstract class AbstractParamDirectiveType extends DirectiveType {
	
	public int getPlacement() {
		return PLACE_TOP;
	}
	
	public int getMinParameters() {
		return 1;
	}

	public int getMaxParameters() {
		return -1;
	}
	
	// Parametri possibili:
	// <type> <name>
	// <name>
	void process(String[] params, GroovyScriptParser.Context ctx, GroovyProblemCollector collector) 
		throws TemplateException {
		
		// Without an adapter the context takes no declarations, so one error covers the whole
		// directive and no parameter reaches processParameter.
		if (ctx.parameterAdapter==null) {
			collector.addError("Parameter declaration is not allowed here.");
			return;
		}
		
		for (int i=0; i<params.length; i++) {
			String name;
			String typeName;
			// The split is on whitespace: "int count" gives ["int","count"], while "a b c" gives
			// three parts, is reported as invalid, and the loop moves on to the next parameter.
			String[] parts = StringUtils.split(params[i]);
			if (parts.length==1) {
				typeName = null;
				name = parts[0];
			} else if (parts.length==2) {
				typeName = parts[0];
				name = parts[1];
			} else {
				collector.addError(new StringBuffer().append(
				"Invalid parameter: ").append(params[i]).toString());
				continue;
			}
			if (!isValidParameterName(name)) {
				collector.addError(new StringBuffer().append(
				"Invalid parameter name: ").append(name).toString());
				continue;
			}
			// A name that resolves as a type is rejected; for example, if the adapter knows
			// "Date", a parameter named "Date" gives an error.
			IGroovyParameterAdapter.IType type = ctx.parameterAdapter.getType(name);
			if (type!=null) {
				collector.addError(new StringBuffer().append(
				"Parametrer named like type: ").append(name).toString());
				continue;
			}
			if (typeName != null) {
				type = ctx.parameterAdapter.getType(typeName);
				if (type==null) {
					// The parameter is still processed, without a type
					collector.addError(new StringBuffer().append(
					"Invalid parameter type: ").append(typeName).toString());
				}
			}
			// The type is null here when no type name was given or when the given one could not be
			// resolved.
			processParameter(name, type, ctx, collector);
		}
	}
	
	protected abstract void processParameter(String name, IGroovyParameterAdapter.IType type, 
			GroovyScriptParser.Context ctx, GroovyProblemCollector collector) ;
		
	/**
	 * Java identifier rules, except that '$' may not come first: "a$b" passes, "$a", "1x", empty
	 * and null fail.
	 */
	private boolean isValidParameterName(String name) {
		if ((name!=null) &&
		    (name.length()>0)) {
			char firstCh = name.charAt(0);
			if (Character.isJavaIdentifierStart(firstCh) && (firstCh!='$')) { 
				for (int i=1; i<name.length(); i++) {
					char ch = name.charAt(i);
					if (!Character.isJavaIdentifierPart(ch))
						return false;
				}
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Only the variables flag changes the result. The text is trimmed and split on commas, so "int
	 * a, b" gives {a="int", b=null}. Entries with three or more words are dropped, and a repeated
	 * name keeps the last type. paramsString must be non-null when variables is true.
	 */
	public Map extractIdentifiers(String paramsString, 
				boolean variables, boolean functions, boolean libraries) {
		Map result = new HashMap();
		if (variables) {
			String[] params = paramsString.length()>0 ? 
									PARAMS_PATTERN.split(paramsString.trim()) :
									new String[] {};
			for (int i=0; i<params.length; i++) {
				String[] parts = StringUtils.split(params[i]);
				if (parts.length==1)
					result.put(parts[0], null);
				else if (parts.length==2)
					result.put(parts[1], parts[0]);
			}
			return result;
		} else {
			return result;
		}
	}
	
}
