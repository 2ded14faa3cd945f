/*
 * Records which binding variables, properties and methods a Groovy Script used during one run, by
 * swapping the script's binding for a MonitoredBinding and reading the sets it gathers. The calls
 * must come in order: instrumentScript once, then startCollecting before each run and
 * finishCollecting after it. finishCollecting turns the gathered sets into a new GroovyRunInfo and
 * resets the binding for the next run. Each static method accepts only a groovy.lang.Script and
 * throws UnsupportedOperationException for anything else.
 */
package com.cyderex.commons.transform.groovy;

import groovy.lang.Binding;
import groovy.lang.GroovyObject;
import groovy.lang.Script;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class GroovyRunInfo {
	private final Set gotVariables;
	private final Set setVariables;
	private final Set gotProperties;
	private final Set setProperties;
	private final Set invokedMethods;
	
	
	static final void instrumentScript(GroovyObject gobject) {
		if (!(gobject instanceof Script)) {
			throw new UnsupportedOperationException("Must be instance of Script");
		}

		Binding binding = ((Script)gobject).getBinding();
		// Setting this binding back on the script is what lets startCollecting and
		// finishCollecting find a MonitoredBinding; without it both would silently do nothing.
		MonitoredBinding mbinding = MonitoredBinding.fromBinding(binding);
		
		((Script)gobject).setBinding(mbinding); //just to be sure this is a MonitoredBinding
	}

	
	static final void startCollecting(GroovyObject gobject) {
		if (!(gobject instanceof Script)) {
			throw new UnsupportedOperationException("Must be instance of Script");
		}
		
		Binding binding = ((Script)gobject).getBinding();
		// On a script that was never instrumented the binding is plain, so no reset happens and
		// nothing is collected.
		if (binding instanceof MonitoredBinding) {
			((MonitoredBinding)binding).reset();
		}
	}
	
	
	static final GroovyRunInfo finishCollecting(GroovyObject gobject) {
		if (!(gobject instanceof Script)) {
			throw new UnsupportedOperationException("Must be instance of Script");
		}
		
		Binding binding = ((Script)gobject).getBinding();
		if (binding instanceof MonitoredBinding) {
			MonitoredBinding mbinding = (MonitoredBinding)binding;
			// The run info is built before the reset so that it reads the sets as they stood at
			// the end of the run.
			GroovyRunInfo runInfo = new GroovyRunInfo(mbinding);	
			mbinding.reset();
			return runInfo;
		} 
		
		// Null marks an uninstrumented script; GroovyScriptInstance stores this as its run info.
		return null;
	}
	
	private GroovyRunInfo(MonitoredBinding monitoredBinding) {
		if (monitoredBinding == null) {
			throw new NullPointerException();
		}

		gotVariables = monitoredBinding.getGotVariables();
		setVariables = monitoredBinding.getSetVariables();
		gotProperties = monitoredBinding.getGotProperties();
		setProperties = monitoredBinding.getSetProperties();
		invokedMethods = monitoredBinding.getInvokedMethods();
	}
	
	public Set getGotVariables() {
		// A null set reads as empty; otherwise callers get a read-only view of the stored set.
		return gotVariables != null ? Collections.unmodifiableSet(gotVariables) : Collections.EMPTY_SET;
	}
	
	public Set getSetVariables() {
		return setVariables != null ? Collections.unmodifiableSet(setVariables) : Collections.EMPTY_SET;
	}
	
	public Set getGotProperties() {
		return gotProperties != null ? Collections.unmodifiableSet(gotProperties) : Collections.EMPTY_SET;
	}

	public Set getSetProperties() {
		return setProperties != null ? Collections.unmodifiableSet(setProperties) : Collections.EMPTY_SET;
	}	
	
	public Set getInvokedMethods() {
		return invokedMethods != null ? Collections.unmodifiableSet(invokedMethods) : Collections.EMPTY_SET;
	}
	
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(new StringBuffer("Got variables: ").append(StringUtils.join(gotVariables, ", ")).append(SystemUtils.LINE_SEPARATOR).toString());
		s.append(new StringBuffer("Set variables: ").append(StringUtils.join(setVariables, ", ")).append(SystemUtils.LINE_SEPARATOR).toString());
		s.append(new StringBuffer("Got properties: ").append(StringUtils.join(gotProperties, ", ")).append(SystemUtils.LINE_SEPARATOR).toString());
		s.append(new StringBuffer("Set properties: ").append(StringUtils.join(setProperties, ", ")).append(SystemUtils.LINE_SEPARATOR).toString());
		s.append(new StringBuffer("Invoked methods: ").append(StringUtils.join(invokedMethods, ", ")).append(SystemUtils.LINE_SEPARATOR).toString());
		return s.toString();
	}
	
}
