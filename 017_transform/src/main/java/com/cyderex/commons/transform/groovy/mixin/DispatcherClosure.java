/*
 * Adapts one named method of a Dispatcher into a Groovy Closure, so that a script can call the
 * method like a function. The constructor asks the dispatcher for the largest parameter count
 * among that name's overloads and reports that many untyped parameters to Groovy. Every call
 * variant funnels into doInvoke, which hands the arguments to the dispatcher and rethrows any
 * failure unchecked. An InvocationTargetException is unwrapped first, so the invoked method's own
 * exception reaches the caller. Equality depends on dispatcher identity and on the method name.
 */
package com.cyderex.commons.transform.groovy.mixin;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.commons.base.reflect.Dispatcher;

import groovy.lang.Closure;

import java.lang.reflect.InvocationTargetException;

/**
 * Closure invoking a {@link Dispatcher dispatcher}'s method.
 */
public class DispatcherClosure extends Closure<Object> {

    private static final long serialVersionUID = 6882822646164664151L;

    private final Dispatcher dispatcher;

    private final String methodName;

    private final Class<?>[] maxArgTypes;

    public DispatcherClosure(Dispatcher dispatcher, String methodName)
            throws NoSuchMethodException {
        // The closure is given a null owner; the overridden call methods never use the owner or
        // delegate, because every call goes straight to the dispatcher.
        super(null);
        this.dispatcher = Preconditions.checkNotNull(dispatcher);
        this.methodName = Preconditions.checkNotNull(methodName);
        // A NoSuchMethodException from this lookup leaves the constructor unchanged, as the
        // declared throws clause shows.
        int maxArgCount = dispatcher
                .getMethodMaximumNumberOfParameters(methodName);
        // Every slot is Object, so Groovy sees, for example, three untyped parameters when the
        // widest overload takes three; choosing an overload and matching types is left to the
        // dispatcher.
        maxArgTypes = new Class<?>[maxArgCount];
        for (int i = 0; i < maxArgCount; ++i) {
            maxArgTypes[i] = Object.class;
        }
    }
    
    @Override
    public int getMaximumNumberOfParameters() {
        return maxArgTypes.length;
    }
    
    @Override
    public Class<?>[] getParameterTypes() {
        return maxArgTypes;
    }
    
    @Override
    public Object call() {
        return doInvoke();
    }
    
    @Override
    public Object call(Object arguments) {
        // A single Object[] is spread out as the argument list, so call(new Object[]{1, 2})
        // invokes with two arguments; any other value, including null, is wrapped as one argument.
        if (!(arguments instanceof Object[])) {
            return doInvoke(arguments);
        }
        // The cast makes the varargs call use this array as the argument list instead of wrapping
        // it in another array.
        return doInvoke((Object[]) arguments);
    }
    
    @Override
    public Object call(Object... args) {
        return doInvoke(args);
    }
    
    private Object doInvoke(Object... args) {
        try {
            return dispatcher.invokeMethod(methodName, args);
        } catch (InvocationTargetException e) {
            // The reflective wrapper is stripped, so a script sees, for example, the
            // IllegalArgumentException thrown inside the target method rather than an
            // InvocationTargetException.
            throw DispatcherClosure.<RuntimeException>sneakyThrow(e.getTargetException());
        } catch (Exception e) {
            // Checked exceptions such as NoSuchMethodException or IllegalAccessException pass
            // through unwrapped even though call declares none.
            throw DispatcherClosure.<RuntimeException>sneakyThrow(e);
        }
    }
    
    /**
     * Rethrows the given throwable unchanged, bypassing checked exception rules.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable e) throws T {
        // The cast to T is erased and checks nothing at runtime, so the original throwable is
        // thrown with its real type; callers pick RuntimeException as T so the compiler needs no
        // throws clause.
        throw (T) e;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DispatcherClosure)) {
            return false;
        }
        DispatcherClosure that = (DispatcherClosure) obj;
        // The dispatcher is compared by reference and the name by value; hashCode combines the
        // same two fields, so equal closures hash alike.
        if (this.dispatcher != that.dispatcher
                || !this.methodName.equals(that.methodName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dispatcher, methodName);
    }
    
    @Override
    public String toString() {
        // Computing the label can fail; toString then returns a fallback text that includes the
        // error message instead of throwing.
        try {
            return new StringBuilder("Closure invoking ")
                    .append(dispatcher.getMethodLabel(methodName)).toString();
        } catch (Exception e) {
            return new StringBuilder(
                    "Closure invoking a dispatcher method [Error computing label: ")
                    .append(e.getMessage())
                    .append("]").toString();
        }
    }
    
}
