/*
 * Accumulates GroovyProblem entries in insertion order, applying an optional base location to
 * problems added without an explicit span. A begin/end pending-location pair lets a caller record
 * problems before their position is known, then stamp them all with one span; the two calls must
 * alternate and cannot nest. addFatalError records an error and then throws a TemplateException
 * built with this collector.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.Span;

import java.util.ArrayList;
import java.util.List;

class GroovyProblemCollector {
	
	private List problems;
	private Span baseLocation;
	/**
	 * Index of the first problem awaiting a location, or -1 while no pending section is open.
	 */
	private int firstPending;
	
	public GroovyProblemCollector() {
		problems = new ArrayList();
		baseLocation = null;
		firstPending = -1;
	}

	public void setBaseLocation(Span location) {
		baseLocation = location;
	}

	public void beginPendingLocation() throws IllegalStateException {
		if (firstPending >= 0) {
			throw new IllegalStateException(
					"Nesting of executions with pending location not allowed.");
		}
		// With two problems recorded, firstPending becomes 2 and only problems added afterwards
		// receive the span given to endPendingLocation.
		firstPending = problems.size();
	}

	public void endPendingLocation(Span location)
			throws IllegalStateException {
		if (firstPending < 0) {
			throw new IllegalStateException(
					"Not executing with pending location.");
		}
		// Overwrites whatever location these problems had, including baseLocation.
		for (int i=firstPending;i<problems.size();i++) {
			((GroovyProblem) problems.get(i)).setLocation(location);
		}
		firstPending = -1;
	}

	public GroovyProblem[] getProblems() {
		return (GroovyProblem[]) problems
				.toArray(new GroovyProblem[problems.size()]);
	}

	public void addInfo(String description) {
		addInfo(description, null);
	}

	public void addInfo(String description, Throwable cause) {
		addInfo(description, cause, baseLocation);
	}

	public void addInfo(String description, Throwable cause,
			Span location) {
		problems.add(new GroovyProblem(GroovyProblem.INFO, description, location, cause));
	}

	public void addWarning(String description) {
		addWarning(description, null);
	}

	public void addWarning(String description, Throwable cause) {
		addWarning(description, cause, baseLocation);
	}

	public void addWarning(String description, Throwable cause,
			Span location) {
		problems.add(new GroovyProblem(GroovyProblem.WARNING, description, location, cause));
	}

	public void addError(String description) {
		addError(description, null);
	}

	public void addError(String description, Throwable cause) {
		addError(description, cause, baseLocation);
	}

	public void addError(String description, Throwable cause,
			Span location) {
		problems.add(new GroovyProblem(GroovyProblem.ERROR, description, location, cause));
	}

	public void addFatalError(String description) throws TemplateException {
		addFatalError(description, null, baseLocation);
	}

	public void addFatalError(String description, Throwable cause) throws TemplateException {
		addFatalError(description, cause, baseLocation);
	}

	public void addFatalError(String description, Throwable cause,
			Span location) throws TemplateException {
		addError(description, cause, location);
		// The error is added before throwing, so the collector handed to the exception already
		// contains it.
		throw new TemplateException(description, cause, this);
	}

	/**
	 * Lets callers pass null and still receive a fresh, empty collector.
	 */
	public static GroovyProblemCollector normalize(GroovyProblemCollector collector) {
		if (collector != null) {
			return collector;
		}
		return new GroovyProblemCollector();
	}

}
