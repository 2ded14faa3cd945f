/*
 * Base for value converters that keeps the input and output classes given at construction,
 * rejecting null for either, and returns them from the two type getters, leaving the conversion
 * itself to subclasses.
 */
package com.cyderex.commons.base.reflect;

import com.google.common.base.Preconditions;

public abstract class AbstractValueConverter<F, T> implements ValueConverter<F, T> {
    
    private final Class<F> inputType;
    private final Class<T> outputType;
    
    protected AbstractValueConverter(Class<F> inputType, Class<T> outputType) {
        this.inputType = Preconditions.checkNotNull(inputType);
        this.outputType = Preconditions.checkNotNull(outputType);
    }
    
    @Override
    public Class<? extends F> getInputType() {
        return this.inputType;
    }
    
    @Override
    public Class<? extends T> getOutputType() {
        return this.outputType;
    }
    
}
