/*
 * Hands the dispatcher's argument checks and conversions to Groovy's reflection cache, so that
 * matching a parameter and converting an argument follow Groovy's CachedClass rules rather than
 * plain Java assignability.
 */
package com.cyderex.commons.transform.groovy.mixin;

import com.cyderex.commons.base.reflect.ValueCoercer;

import org.codehaus.groovy.reflection.CachedClass;
import org.codehaus.groovy.reflection.ReflectionCache;

public class GroovyValueCoercer implements ValueCoercer {
    
    /**
     * The class has no fields, so one shared instance serves both mixin builders in this package.
     */
    static final GroovyValueCoercer DEFAULT_INSTANCE = new GroovyValueCoercer();
    
    @Override
    public boolean isCoercible(Class<?> formalArgType, Class<?> actualArgType) {
        return ReflectionCache.getCachedClass(formalArgType).isAssignableFrom(
                actualArgType);
    }
    
    @Override
    public Object coerce(Class<?> formalArgType, Object arg) {
        CachedClass cachedClass = ReflectionCache.getCachedClass(formalArgType);
        return cachedClass.coerceArgument(arg);
    }
    
}
