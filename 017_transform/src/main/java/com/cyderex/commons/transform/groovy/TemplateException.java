/*
 * Pairs a template parse failure with the problem collector that recorded it, so a caller that
 * catches it can list each individual problem.
 */
package com.cyderex.commons.transform.groovy;

import java.util.List;

/**
 * Exception thrown on Groovy template parse error.
 */
class TemplateException extends Exception {
	
	private static final long serialVersionUID = -1915113415231448683L;
	
	private GroovyProblemCollector collector;
	
	public TemplateException(String message, Throwable cause, GroovyProblemCollector collector) {
		super(message,cause);
		this.collector = collector;
	}
	
	public List<GroovyProblem> getProblems() {
		return this.collector.getProblems();
	}
}
