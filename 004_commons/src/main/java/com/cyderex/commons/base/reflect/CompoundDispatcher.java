/*
 * Combines several dispatchers into one by mapping each method name to the single dispatcher that
 * offers it. Every query and invocation looks the name up in that map and forwards the call
 * unchanged to the owning dispatcher. A name offered by more than one dispatcher makes
 * construction fail, so each name has exactly one owner.
 */
package com.cyderex.commons.base.reflect;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompoundDispatcher implements Dispatcher {
    
    /**
     * Kept in the given order only so toString can list the parts.
     */
    private final List<Dispatcher> dispatchers;
    /**
     * Immutable name-to-owner index built once in the constructor; all lookups go through it.
     */
    private final Map<String, Dispatcher> dispatchersByMethodName;
    
    public CompoundDispatcher(Dispatcher... dispatchers) {
        this(Arrays.asList(dispatchers));
    }
    
    public CompoundDispatcher(Iterable<? extends Dispatcher> dispatchers) {
        this.dispatchers = ImmutableList.copyOf(dispatchers);
        final ImmutableMap.Builder<String, Dispatcher> dispatchersByMethodName =
                ImmutableMap.builder();
        // Each name from each dispatcher's getMethodNames is registered against that dispatcher.
        for (Dispatcher dispatcher: dispatchers) {
            for (String invocationName: dispatcher.getMethodNames()) {
                dispatchersByMethodName.put(invocationName, dispatcher);
            }
        }
        
        // ImmutableMap.Builder.build throws IllegalArgumentException on a duplicate key, so two
        // dispatchers that both offer, say, "size" fail here; the exception is rethrown with a
        // clearer message and the original as cause.
        try {
            this.dispatchersByMethodName = dispatchersByMethodName.build();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Conflicting method name found", e);
        }
    }
    
    @Override
    public Set<String> getMethodNames() {
        // The key set of the index, which is the union of all the parts' names.
        return this.dispatchersByMethodName.keySet();
    }
    
    @Override
    public boolean hasMatchingMethod(String name, Class<?>... argTypes) {
        Preconditions.checkNotNull(name);
        // An unknown name answers false without asking any part; only the owning dispatcher checks
        // the argument types.
        Dispatcher dispatcher = this.dispatchersByMethodName.get(name);
        if (dispatcher == null) {
            return false;
        }
        if (dispatcher.hasMatchingMethod(name, argTypes)) {
            return true;
        }
        return false;
    }
    
    @Override
    public String getMethodLabel(String name) throws NoSuchMethodException {
        return findDispatcher(name).getMethodLabel(name);
    }
    
    @Override
    public int getMethodMaximumNumberOfParameters(String name) throws NoSuchMethodException {
        return findDispatcher(name).getMethodMaximumNumberOfParameters(name);
    }
    
    @Override
    public Object invokeMethod(String name, Object... args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        return findDispatcher(name).invokeMethod(name, args);
    }
    
    /**
     * An unknown name throws NoSuchMethodException; a null name throws NullPointerException.
     */
    private Dispatcher findDispatcher(String methodName) throws NoSuchMethodException {
        // lookupDispatcher reports an unknown name as NoSuchMethodError; it is turned into the
        // checked NoSuchMethodException, keeping the message, because that is what the Dispatcher
        // methods declare.
        try {
            return lookupDispatcher(methodName);
        } catch (NoSuchMethodError e) {
            throw new NoSuchMethodException(e.getMessage());
        }
    }
    
    private Dispatcher lookupDispatcher(String methodName) {
        Preconditions.checkNotNull(methodName);
        final Dispatcher dispatcher = this.dispatchersByMethodName.get(methodName);
        if (dispatcher == null) {
            throw new NoSuchMethodError(new StringBuilder("Method '").append(methodName).append("' not found").toString());
        }
        return dispatcher;
    }
    
    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder();
        s.append("Compound dispatcher");
        for (Dispatcher dispatcher: this.dispatchers) {
            // The "(?m)^" replacement inserts one space at the start of every line of the nested
            // description, so multi-line parts stay indented under the header.
            s.append("\n").append(dispatcher.toString().replaceAll("(?m)^", " "));
        }
        return s.toString();
    }
    
}
