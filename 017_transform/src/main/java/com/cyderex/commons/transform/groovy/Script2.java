/*
 * Base class of the compiled template scripts, adding output filtering and scoped variable
 * overrides on a Groovy Binding. expressionFilter returns values unchanged until setXMLOutput
 * replaces it with an escaping closure, which then stays for the rest of the script's life. The
 * override methods record the previous values in a map that restoreVariables later replays, so the
 * calls must be paired in that order on the same binding.
 */
package com.cyderex.commons.transform.groovy;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Base class of every script compiled by {@link GroovyClassLoader2}. Template expressions are
 * printed through {@link #expressionFilter}, which passes values unchanged until
 * {@link #setXMLOutput} is called (from the template or by XML output mode), after which they are
 * XML-escaped. {@link #printRaw} prints on <code>_out</code> without the filter.
 */
public abstract class Script2 extends Script {

	/** Marks, in an old-values map, a variable that was not in the binding. */
	private static final Object UNSET = new Object();

	public Closure expressionFilter = new Closure(this) {
		public Object doCall(Object value) {
			return value;
		}
	};

	public final Closure setXMLOutput = new Closure(this) {
		public Object doCall() {
			expressionFilter = new Closure(Script2.this) {
				public Object doCall(Object value) {
					// null stays null instead of becoming the text "null"; a value such as "a<b"
					// prints as "a&lt;b".
					return (value == null) ? null : StringEscapeUtils.escapeXml(value.toString());
				}
			};
			return null;
		}
	};

	public void printRaw(Object value) {
		((PrintWriter) getProperty("_out")).print(value);
	}

	/**
	 * Sets all the given variables and returns the map of their previous values, to be passed to
	 * {@link #restoreVariables}.
	 */
	public static Map overrideVariables(Binding binding, Map vars) {
		Map oldVars = new HashMap();
		if (vars != null) {
			for (Iterator i = vars.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				overrideVariable(binding, (String) entry.getKey(), entry.getValue(), oldVars);
			}
		}
		return oldVars;
	}

	/**
	 * Sets a variable, recording in oldVars its value before the first override.
	 */
	public static void overrideVariable(Binding binding, String name, Object value, Map oldVars) {
		// Only the first override of a name is recorded, so overriding x twice before restoring
		// still brings back the value x had before both.
		if (!oldVars.containsKey(name)) {
			oldVars.put(name, binding.getVariables().containsKey(name) ? binding.getVariable(name) : UNSET);
		}
		binding.setVariable(name, value);
	}

	/**
	 * Puts back the values recorded by the overrides, removing the variables that were unset.
	 */
	public static void restoreVariables(Binding binding, Map oldVars) {
		for (Iterator i = oldVars.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			if (entry.getValue() == UNSET) {
				// Removing the key, rather than setting null, makes the variable undefined again,
				// as it was before the override.
				binding.getVariables().remove(entry.getKey());
			} else {
				binding.setVariable((String) entry.getKey(), entry.getValue());
			}
		}
	}
}
