/*
 * Wraps a Groovy Binding so that a script run against it leaves a record of the variables it read
 * and wrote, the binding properties it got or set, and the methods it invoked. Variable access
 * through getVariable, setVariable and the map from getVariables all feeds one VariableListener,
 * which fills the got and set sets. Properties and methods are recorded directly in their
 * overrides. Each set is created on first use, and reset clears them all between runs.
 */
package com.cyderex.commons.transform.groovy;

import groovy.lang.Binding;
import groovy.lang.MetaClass;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class MonitoredBinding extends Binding {

    private final VariableListener varsListener;
    private MonitoredMap monitoredVariablesMap;
    private Set gotVariables;
    private Set setVariables;
    private Set gotProperties;
    private Set setProperties;
    private Set invokedMethods;

    private MonitoredBinding(MetaClass metaClass, Map variables) {
        super(variables);
        this.varsListener = new VariableListener();
        setMetaClass(metaClass);
    }

    /**
     * The new binding is built on the given binding's metaclass and its variables map.
     */
    public static final MonitoredBinding fromBinding(Binding binding) {
        return new MonitoredBinding(binding.getMetaClass(),
                binding.getVariables());
    }

    /**
     * Returns a MonitoredMap over the real variables map, so reads and writes made through the map
     * are recorded too. The wrapper is cached and rebuilt only when super returns a different map
     * instance.
     */
    public Map getVariables() {
        Map varsMap = super.getVariables();
        if (monitoredVariablesMap == null
                || monitoredVariablesMap.getMap() != varsMap) {
            monitoredVariablesMap = new MonitoredMap(varsListener, varsMap);
        }
        return monitoredVariablesMap;
    }

    /**
     * The name is recorded only after super returns, so a lookup that throws leaves no trace in
     * the got set.
     */
    public Object getVariable(String name) {
        Object value = super.getVariable(name);
        varsListener.accessedEntry(name);
        return value;
    }

    public void setVariable(String name, Object value) {
        super.setVariable(name, value);
        varsListener.changedEntry(name, value);
    }

    public Object getProperty(String property) {
        Object value = super.getProperty(property);
        if (gotProperties == null) {
            gotProperties = new HashSet();
        }
        gotProperties.add(property);
        return value;
    }

    public void setProperty(String property, Object newValue) {
        super.setProperty(property, newValue);
        if (setProperties == null) {
            setProperties = new HashSet();
        }
        setProperties.add(property);
    }

    public Object invokeMethod(String name, Object args) {
        Object value = super.invokeMethod(name, args);
        if (invokedMethods == null) {
            invokedMethods = new HashSet();
        }
        invokedMethods.add(name);
        return value;
    }

    /**
     * Maps MonitoredMap events onto the binding's sets: additions, removals and value changes all
     * count as set variables, and key reads count as got.
     */
    private class VariableListener implements MonitoredMap.Listener {

        public void addedEntry(Object key, Object value) {
            if (setVariables == null) {
                setVariables = new HashSet();
            }
            setVariables.add(key);
        }

        public void removedEntry(Object key) {
            if (setVariables == null) {
                setVariables = new HashSet();
            }
            setVariables.add(key);
        }

        public void changedEntry(Object key, Object value) {
            if (setVariables == null) {
                setVariables = new HashSet();
            }
            setVariables.add(key);
        }

        public void accessedEntry(Object key) {
            if (gotVariables == null) {
                gotVariables = new HashSet();
            }
            gotVariables.add(key);
        }

    }

    /**
     * Drops all recorded names so the next run starts empty; the variables themselves are kept.
     */
    public void reset() {
        gotVariables = null;
        setVariables = null;
        gotProperties = null;
        setProperties = null;
        invokedMethods = null;
    }

    /**
     * Gives Collections.EMPTY_SET if nothing has been read since construction or the last reset;
     * the other getters follow the same rule.
     */
    public Set getGotVariables() {
        return (gotVariables != null ? Collections
                .unmodifiableSet(gotVariables) : Collections.EMPTY_SET);
    }

    public Set getSetVariables() {
        return (setVariables != null ? Collections
                .unmodifiableSet(setVariables) : Collections.EMPTY_SET);
    }

    public Set getGotProperties() {
        return (gotProperties != null ? Collections
                .unmodifiableSet(gotProperties) : Collections.EMPTY_SET);
    }

    public Set getSetProperties() {
        return (setProperties != null ? Collections
                .unmodifiableSet(setProperties) : Collections.EMPTY_SET);
    }

    public Set getInvokedMethods() {
        return (invokedMethods != null ? Collections
                .unmodifiableSet(invokedMethods) : Collections.EMPTY_SET);
    }

}
