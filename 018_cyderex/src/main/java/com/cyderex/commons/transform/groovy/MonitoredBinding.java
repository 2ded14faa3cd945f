/*
 * Wraps a Groovy Binding so that variable reads and writes, property reads and writes, and method
 * calls made through it are recorded by name in sets. fromBinding gives the new binding the
 * original's metaclass and variables map. getVariables returns a MonitoredMap over that map, so
 * writes through the map count as well. The sets are created on first use, dropped by reset and
 * returned read-only.
 */
package com.cyderex.commons.transform.groovy;

import groovy.lang.Binding;
import groovy.lang.MetaClass;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class MonitoredBinding extends Binding {

	/**
	 * The one listener behind every MonitoredMap this binding hands out; it fills gotVariables and
	 * setVariables.
	 */
	private final VariableListener varsListener = new VariableListener();
	private MonitoredMap monitoredVariablesMap;
	
	private Set gotVariables;
	private Set setVariables;
	private Set gotProperties;
	private Set setProperties;
	private Set invokedMethods;
	
	private MonitoredBinding(MetaClass metaClass, Map variables) {
		super(variables);
		this.setMetaClass(metaClass);
	}
	
	public static final MonitoredBinding fromBinding(Binding binding) {
		return new MonitoredBinding(binding.getMetaClass(),binding.getVariables());
	}
	
	public Map getVariables() {
		Map varsMap = super.getVariables();
		// The wrapper is rebuilt only when the superclass's map instance has changed; otherwise
		// the same wrapper is returned each time.
		if (monitoredVariablesMap == null || monitoredVariablesMap.getMap() != varsMap) {
			monitoredVariablesMap = new MonitoredMap(varsListener,varsMap);
		}
		return monitoredVariablesMap;
	}
	
    public Object getVariable(String name) {
        Object value = super.getVariable(name);
        // Recorded only after the superclass lookup returns, so a lookup that throws is not noted.
        this.varsListener.accessedEntry(name);
        return value;
    }

	public void setVariable(String name, Object value) {
		super.setVariable(name,value);
		this.varsListener.changedEntry(name,value);
    }
	
	public Object getProperty(String property) {
        Object value = super.getProperty(property);
        if (gotProperties == null) gotProperties = new HashSet();
        gotProperties.add(property);
        return value;
    }

	public void setProperty(String property, Object newValue) {
		super.setProperty(property,newValue);
		if (setProperties == null) setProperties = new HashSet();
		setProperties.add(property);
    }
	
	/**
	 * As with variables, a method is recorded only if the call returns normally.
	 */
	public Object invokeMethod(String name, Object args) {
		Object value = super.invokeMethod(name, args);
		if(invokedMethods == null){
			invokedMethods = new HashSet();
		}
		invokedMethods.add(name);        
		return value;
    }
	
	/**
	 * Additions, removals and changes all land in setVariables, so the recorded names cannot tell
	 * these three apart.
	 */
	private class VariableListener implements MonitoredMap.Listener {
		public void addedEntry(Object key, Object value) {
			if (setVariables == null) setVariables = new HashSet();
			setVariables.add(key);
		}
		public void removedEntry(Object key) {
			if (setVariables == null) setVariables = new HashSet();
			setVariables.add(key);
		}
		public void changedEntry(Object key, Object value) {
			if (setVariables == null) setVariables = new HashSet();
			setVariables.add(key);
		}
		public void accessedEntry(Object key) {
			if (gotVariables == null) gotVariables = new HashSet();
			gotVariables.add(key);
		}
	}
	
	// UTIL METHODS
	
	public void reset() {
		// The sets are dropped rather than cleared, so views handed out earlier keep their old
		// contents and stop changing.
		gotVariables = setVariables = null;
		gotProperties = setProperties = null;
		invokedMethods = null;
	}
	
	public Set getGotVariables() {
		// Returns EMPTY_SET if nothing was recorded since construction or the last reset;
		// otherwise a read-only view that keeps growing.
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
}
