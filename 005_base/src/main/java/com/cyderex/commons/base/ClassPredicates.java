package com.cyderex.commons.base;

import com.google.common.base.Predicate;

/**
 * Useful predicates on class objects.
 */
public final class ClassPredicates {
    
    /**
     * Return a new instance of the {@link Predicate} <code>isAssignableFrom()</code>
     * using the given base type as argument.
     * @param baseType the base type.
     * @return the predicate instance.
     */
    public static final Predicate<Class<?>> isAssignableFrom(Class<?> baseType) {
        return new IsAssignableFromPredicate(baseType);
    }
    
    private static final class IsAssignableFromPredicate implements Predicate<Class<?>> {
        
        private Class<?> baseType;

        /**
         * baseType is not checked, so a null one fails only when apply runs.
         */
        public IsAssignableFromPredicate(Class<?> baseType) {
            this.baseType = baseType;
        }
     
        @Override
        public boolean apply(Class<?> input) {
            // True when input is baseType itself or a subtype or implementation of it; a null
            // input throws NullPointerException.
            return baseType.isAssignableFrom(input);
        }
        
    }
    
}
