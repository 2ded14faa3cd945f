package com.cyderex.commons.base.reflect;

import com.google.common.base.Preconditions;

final class DefaultInvocationContext implements InvocationContext {
    
    /**
     * Every static context shares this one instance.
     */
    private static final DefaultInvocationContext STATIC =
            new DefaultInvocationContext(null);
    
    /*
     * invocation context parameters
     */
    private final Object receiver;
    
    public static DefaultInvocationContext createStatic() {
        return STATIC;
    }
    
    /**
     * A null receiver is rejected. Static contexts come only from createStatic.
     */
    public static DefaultInvocationContext createInstance(Object receiver) {
        Preconditions.checkNotNull(receiver);
        return new DefaultInvocationContext(receiver);
    }
    
    private DefaultInvocationContext(Object receiver) {
        this.receiver = receiver;
    }
    
    /**
     * Signals whether this context applies to a static class method or instead
     * it refers to an object method.
     */
    @Override
    public boolean isStatic() {
        // A null receiver is what marks a context as static.
        if (this.receiver == null) {
            return true;
        }
        return false;
    }
    
    /**
     * When this is not a static context, returns the object on which methods of
     * this context are meant to be applied. Otherwise raises an
     * {@link UnsupportedOperationException}.
     * 
     * @throws UnsupportedOperationException
     *             to signal that method was applied to a static context.
     */
    @Override
    public Object getReceiver() {
        if (this.receiver == null) {
            throw new UnsupportedOperationException("Invocation context is static");
        }
        return this.receiver;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DefaultInvocationContext)) {
            return false;
        }
        
        final DefaultInvocationContext that = (DefaultInvocationContext) obj;
        // Receivers are compared by identity, not equals(). All static contexts are equal, since
        // both receivers are null.
        if (this.receiver == that.receiver) {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals, which compares receivers by identity.
        return System.identityHashCode(this.receiver);
    }
    
    @Override
    public String toString() {
        return this.receiver != null ? this.receiver.toString() : "<static>";
    }
    
}
