/*
 * Checks and performs argument coercion for reflective calls by treating each primitive type as
 * its wrapper class. isCoercible tests assignability after mapping both types to wrappers, and
 * coerce passes a boxed value for a primitive parameter through unchanged, otherwise casting to
 * the formal type.
 */
package com.cyderex.commons.base.reflect;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;

class DefaultValueCoercer implements ValueCoercer {
    
    /**
     * Reference types are absent, so a lookup for them yields null.
     */
    private static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPERS;
    
    static {
        final ImmutableMap.Builder<Class<?>, Class<?>> map = ImmutableMap.builder();
        map.put(boolean.class, Boolean.class);
        map.put(byte.class, Byte.class);
        map.put(char.class, Character.class);
        map.put(double.class, Double.class);
        map.put(float.class, Float.class);
        map.put(int.class, Integer.class);
        map.put(long.class, Long.class);
        map.put(short.class, Short.class);
        map.put(void.class, Void.class);
        PRIMITIVE_WRAPPERS = map.build();
    }
    
    @Override
    public boolean isCoercible(Class<?> formalArgType, Class<?> actualArgType) {
        return DefaultValueCoercer.normIsAssignableFrom(formalArgType, actualArgType);
    }
    
    @Override
    public Object coerce(Class<?> formalArgType, Object arg) {
        if (formalArgType.isPrimitive()) {
            final Class<?> wrapperType = PRIMITIVE_WRAPPERS.get(formalArgType);
            // Class.cast on a primitive class throws for any non-null value, so a matching wrapper
            // is returned as is; a Long passed for an int parameter still reaches the cast and
            // throws ClassCastException.
            if (wrapperType.isInstance(arg)) {
                return arg;
            }
        }
        return formalArgType.cast(arg);
    }
    
    private static Class<?> normalizeClass(Class<?> clazz) {
        final Class<?> primWrapper = PRIMITIVE_WRAPPERS.get(clazz);
        return (primWrapper != null)? primWrapper: clazz;
    }
    
    static boolean normIsAssignableFrom(Class<?> clazz, Class<?> from) {
        // For example, (int.class, Integer.class) is true, but (long.class, int.class) compares
        // Long with Integer and is false, since no widening is done.
        return normalizeClass(clazz).isAssignableFrom(normalizeClass(from));
    }
    
    static boolean normIsInstance(Class<?> clazz, @Nullable Object obj) {
        return normalizeClass(clazz).isInstance(obj);
    }
    
}
