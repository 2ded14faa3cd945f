package com.cyderex.commons.transform.groovy;

import groovy.lang.Binding;
import groovy.lang.GroovyObject;
import groovy.lang.Script;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * An object of this class collects informations about the variables got/set by a
 * Groovy script while it is running.
 * To enable the information collection, a script needs to be instrumented calling
 * instrumentScript(); then, each time you run the script, call startCollecting() before
 * the run, and finishCollecting() after the run. The second call returns a GroovyRunInfo object
 * containing the tracked information.
 */
public class GroovyRunInfo {
	/**
	 * Raw sets taken from the monitoring binding. Any of them may be null; the getters return an
	 * empty set instead.
	 */
	private final Set gotVariables;
	private final Set setVariables;
	private final Set gotProperties;
	private final Set setProperties;
	private final Set invokedMethods;
	
	/**
	 * Instruments a Groovy script for run tracking. Note that tracking can be started only
	 * for instrumented scripts.
	 * @param gobject the instance of GroovyObject implementing the script to be instrumented
	 */
	static final void instrumentScript(GroovyObject gobject) {
		// Only a Script carries a Binding that can be replaced.
		if(!(gobject instanceof Script)) 
			throw new UnsupportedOperationException("Must be instance of Script");
		
		Binding binding = ((Script) gobject).getBinding();
		// The existing binding is swapped for a monitoring one. Without this step startCollecting
		// does nothing and finishCollecting returns null.
		MonitoredBinding mbinding = MonitoredBinding.fromBinding(binding);
		((Script) gobject).setBinding(mbinding);		
	}
	
	/**
	 * Resets informations collected on an instrumented script and starts tracking information
	 * for that script. Note that tracking can be started only for instrumented scripts.
	 * @param gobject the instance of GroovyObject implementing the script being tracked.
	 */
	static final void startCollecting(GroovyObject gobject) {
		if(!(gobject instanceof Script)) 
			throw new UnsupportedOperationException("Must be instance of Script");
		
		Binding binding = ((Script) gobject).getBinding();
		// Scripts that were not instrumented are ignored here without error.
		if(binding instanceof MonitoredBinding)
			((MonitoredBinding) binding).reset();
	}
	
	/**
	 * Finishes information collection and returns a GroovyRunInfo object containing the tracked
	 * informations.
	 * Note that this method can be called only when information collection has been started for
	 * this script. Otherwise, the result of its call is unspecified.
	 * @param gobject the instance of GroovyObject implementing the script being tracked.
	 * @return the tracked information, or null if the script is not instrumented
	 */
	static final GroovyRunInfo finishCollecting(GroovyObject gobject) {
		if(!(gobject instanceof Script)) 
			throw new UnsupportedOperationException("Must be instance of Script");

		Binding binding = ((Script) gobject).getBinding();
		if(binding instanceof MonitoredBinding) {
			MonitoredBinding mbinding = (MonitoredBinding) binding;
			// The result is built from the binding before reset() prepares it for the next run.
			GroovyRunInfo runInfo = new GroovyRunInfo(mbinding); 
			mbinding.reset();
			return runInfo;
		} else 
			return null;
	}
	
	/**
	 * Only finishCollecting creates instances.
	 */
	private GroovyRunInfo(MonitoredBinding monitoredBinding) {
		if(monitoredBinding == null) throw new NullPointerException();
		
		gotVariables = monitoredBinding.getGotVariables();
		setVariables = monitoredBinding.getSetVariables();
		gotProperties = monitoredBinding.getGotProperties();
		setProperties = monitoredBinding.getSetProperties();
		invokedMethods = monitoredBinding.getInvokedMethods();
	}

	/**
	 * Returns the set of "free" variables referenced by the script.
	 */
	public Set getGotVariables() {
		// Returns a read-only view, not a copy.
		return gotVariables != null ? Collections.unmodifiableSet(gotVariables) : Collections.EMPTY_SET;
	}

	/**
	 * Returns the set of variables set by the script.
	 */
	public Set getSetVariables() {
		return setVariables != null ? Collections.unmodifiableSet(setVariables) : Collections.EMPTY_SET;
	}

	/**
	 * Returns the set of properties referenced by the script.
	 */
	public Set getGotProperties() {
		return gotProperties != null ? Collections.unmodifiableSet(gotProperties) : Collections.EMPTY_SET;
	}

	/**
	 * Returns the set of properties set by the script.
	 */
	public Set getSetProperties() {
		return setProperties != null ? Collections.unmodifiableSet(setProperties) : Collections.EMPTY_SET;
	}

	/**
	 * Returns the set of methods invoked by the script.
	 */
	public Set getInvokedMethods() {
		return invokedMethods != null ? Collections.unmodifiableSet(invokedMethods) : Collections.EMPTY_SET;
	}
	
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		// A null set is joined as null, so the text reads "null" for that line.
		s.append("Got variables: " + StringUtils.join(gotVariables,", ")+SystemUtils.LINE_SEPARATOR);
		s.append("Set variables: " + StringUtils.join(setVariables,", ")+SystemUtils.LINE_SEPARATOR);
		s.append("Got properties: " + StringUtils.join(gotProperties,", ")+SystemUtils.LINE_SEPARATOR);
		s.append("Set properties: " + StringUtils.join(setProperties,", ")+SystemUtils.LINE_SEPARATOR);
		s.append("Invoked methods: " + StringUtils.join(invokedMethods,", ")+SystemUtils.LINE_SEPARATOR);

		return s.toString();
	} 
}
