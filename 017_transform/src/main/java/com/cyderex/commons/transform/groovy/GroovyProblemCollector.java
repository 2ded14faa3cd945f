/*
 * Accumulates GroovyProblem records during a run, using a base location for any add call that
 * gives none. A caller can bracket work with beginPendingLocation and endPendingLocation. Every
 * problem added in between then gets the location passed to endPendingLocation, replacing whatever
 * it had. Brackets cannot nest. addFatalError records an error and then aborts by throwing a
 * TemplateException that carries this collector.
 */
package com.cyderex.commons.transform.groovy;

import com.google.common.collect.Lists;
import com.cyderex.commons.transform.Span;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

class GroovyProblemCollector {
	private List<GroovyProblem> problems = Lists.newArrayList();
	/**
	 * Used as the location by every add overload that takes no Span; stays null until
	 * setBaseLocation is called.
	 */
	@Nullable
	private Span baseLocation = null;
	/**
	 * Index of the first problem added since beginPendingLocation, or -1 when no bracket is open.
	 */
	private int firstPending = -1;

	public void setBaseLocation(final Span location) {
		this.baseLocation = location;
	}

	public void beginPendingLocation() throws IllegalStateException {
		if (firstPending >= 0) {
			throw new IllegalStateException("Nesting of executions with pending location not allowed.");
		}
		// Problems already in the list keep their locations; only those added from this index on
		// are relocated.
		firstPending = problems.size();
	}

	public boolean endPendingLocation(@Nullable final Span location) throws IllegalStateException {
		if (firstPending < 0) {
			throw new IllegalStateException("Not executing with pending location.");
		}
		// Returns false when nothing was added inside the bracket; the bracket closes either way.
		final boolean hasPending = firstPending < problems.size();
		for (int i = firstPending; i < problems.size(); ++i) {
			problems.get(i).setLocation(location);
		}
		firstPending = -1;
		return hasPending;
	}

	public List<GroovyProblem> getProblems() {
		return Collections.unmodifiableList(problems);
	}

	public void addInfo(final String description) {
		addInfo(description, null);
	}

	public void addInfo(final String description, @Nullable final Throwable cause) {
		addInfo(description, cause, baseLocation);
	}

	public void addInfo(final String description, @Nullable final Throwable cause, @Nullable final Span location) {
		problems.add(new GroovyProblem(GroovyProblem.Severity.INFO, description, location, cause));
	}

	public void addWarning(final String description) {
		addWarning(description, null);
	}

	public void addWarning(final String description, @Nullable final Throwable cause) {
		addWarning(description, cause, baseLocation);
	}

	public void addWarning(final String description, @Nullable final Throwable cause, @Nullable final Span location) {
		problems.add(new GroovyProblem(GroovyProblem.Severity.WARNING, description, location, cause));
	}

	public void addError(final String description) {
		addError(description, null);
	}

	public void addError(final String description, @Nullable final Throwable cause) {
		addError(description, cause, baseLocation);
	}

	public void addError(final String description, @Nullable final Throwable cause, @Nullable final Span location) {
		problems.add(new GroovyProblem(GroovyProblem.Severity.ERROR, description, location, cause));
	}

	public void addFatalError(final String description) throws TemplateException {
		addFatalError(description, null, baseLocation);
	}

	public void addFatalError(final String description, @Nullable final Throwable cause) throws TemplateException {
		addFatalError(description, cause, baseLocation);
	}

	public void addFatalError(final String description, @Nullable final Throwable cause, @Nullable final Span location) throws TemplateException {
		addError(description, cause, location);
		// The error is stored first, so the collector held by the exception already contains it.
		throw new TemplateException(description, cause, this);
	}

	/**
	 * Lets callers accept a null collector by handing back a fresh, empty one.
	 */
	public static GroovyProblemCollector normalize(@Nullable final GroovyProblemCollector collector) {
		if (collector != null) {
			return collector;
		}
		return new GroovyProblemCollector();
	}
}
