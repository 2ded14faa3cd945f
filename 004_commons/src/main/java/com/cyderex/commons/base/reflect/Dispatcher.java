package com.cyderex.commons.base.reflect;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Specifies the API to invoke methods on some object.
 */
public interface Dispatcher {
    
    /**
     * Gets the names of all the methods this dispatcher is able to call.
     */
    public Set<String> getMethodNames();
    
    /**
     * Checks if a method is available for this invocation context.
     * 
     * @param methodName
     *            the name of the method.
     * @param argTypes
     *            the actual types of the arguments.
     */
    public boolean hasMatchingMethod(String methodName, Class<?>... argTypes);
    
    /**
     * Gets a label to describe the method specification.
     * 
     * @param methodName
     *            the method's name.
     * @throws NoSuchMethodException
     *             if no matching method is supported by this dispatcher.
     * @throws NullPointerException
     *             if <code>methodName</code> is <code>null</code>.
     */
    public String getMethodLabel(String methodName) throws NoSuchMethodException;
    
    /**
     * Gets the maximum number of parameters accepted by any method having the
     * given name, if it exists in this dispatcher's context.
     * 
     * @param methodName
     *            the method's name.
     * @throws NoSuchMethodException
     *             if no matching method is supported by this dispatcher.
     * @throws NullPointerException
     *             if <code>methodName</code> is <code>null</code>.
     */
    public int getMethodMaximumNumberOfParameters(String methodName) throws NoSuchMethodException;
    
    /**
     * Invokes the method with the given name on the dispatcher's context.
     * 
     * @param methodName
     *            the name of the method to invoke. Should not be
     *            <code>null</code>.
     * @param args
     *            the arguments to pass to the invoked method.
     * @return the returned value from the invoked method.
     */
    @Nullable
    public Object invokeMethod(String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;
    
}
