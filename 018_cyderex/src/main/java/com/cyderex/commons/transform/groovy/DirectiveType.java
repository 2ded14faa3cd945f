/*
 * Base for directives: holds the name prefix set by configure, supplies default placement and
 * parameter limits, and builds a regex that finds a directive line and captures its parameter
 * text. Each parser context has its own process overload; the base versions throw
 * NotImplementedException, so a subclass overrides the one its context uses.
 */
package com.cyderex.commons.transform.groovy;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;

public abstract class DirectiveType {
	
	public static final int PLACE_EVERYWHERE = 0;
	public static final int PLACE_TOP = 1;
	
	/** Delimitatore tra elementi in una lista di parametri */
	static final Pattern PARAMS_PATTERN = Pattern.compile("\\s*,\\s*");
	
	// Contiene il prefisso associato automaticamente al nome del tag. 
	private String prefix = null;
	/**
	 * Built on the first call to getParametersPattern from the prefix at that moment; a later
	 * configure does not rebuild it.
	 */
	private Pattern parameterPattern = null;

	/**
	 * Must be called before getPrefixedName or getParametersPattern, or the text "null" takes the
	 * place of the prefix.
	 */
	void configure(String prefix) {
		this.prefix = prefix;
	}

	public abstract String getName();
	
	public final String getPrefixedName() {
		return new StringBuffer().append(prefix).append(getName()).toString();
	}
	
	public abstract String getDescription();
	
	public int getPlacement() {
		return PLACE_EVERYWHERE;
	}
	
	public int getMinParameters() {
		return 0;
	}

	public int getMaxParameters() {
		return -1;
	}
	
	public int getMaxUses() {
		return -1;
	}
	
	public String getSampleParameter() {
		return "param";
	}
	
	public String getSampleParameter(int index) {
		return null;
	}
	
	public Pattern getParametersPattern() {
		if (parameterPattern==null) {
			if (getMaxParameters() == 1) 
				parameterPattern = Pattern.compile(new StringBuffer().
					append("^\\s*\\Q").append(prefix).append(getName()).append("\\E").
					append("\\s+([^\\s,]+)\\s*$").toString(), Pattern.MULTILINE);
			else
				parameterPattern = Pattern.compile(new StringBuffer().
					append("^\\s*\\Q").append(prefix).append(getName()).append("\\E").
					append("\\s+(.*?)\\s*$").toString(), Pattern.MULTILINE);
		}
		return parameterPattern;
	}
	
	
	void process(String[] params, GroovyScriptParser.Context parserCtx, 
			GroovyProblemCollector collector) throws TemplateException {
		throw new NotImplementedException();
	}
	
	void process(String[] params, GroovyTemplateParser.Context parserCtx, 
			GroovyProblemCollector collector) throws TemplateException {
		throw new NotImplementedException();
	}
	
	
	/**
	 * The base reports no identifiers and returns the shared immutable empty map.
	 */
	public Map extractIdentifiers(String paramsString, 
				boolean variables, boolean functions, boolean libraries) {
		return Collections.EMPTY_MAP;
	}

}
