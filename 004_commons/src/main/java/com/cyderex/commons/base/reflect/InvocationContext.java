package com.cyderex.commons.base.reflect;

/**
 * Characterizes how contextual information is carried around for method
 * invocation.
 */
public interface InvocationContext {
    
    /**
     * Signals whether this context applies to a static class method or instead
     * it refers to an object method.
     */
    public boolean isStatic();
    
    /**
     * When this is not a static context, returns the object on which methods of
     * this context are meant to be applied. Otherwise raises an
     * {@link UnsupportedOperationException}. 
     * 
     * @throws UnsupportedOperationException
     *             to signal that method was applied to a static context.
     */
    public Object getReceiver();
    
}
