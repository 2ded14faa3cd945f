/*
 * Keeps a fix's description, which must not be null, and shows it through both getDescription and
 * toString. It adapts the fix to narrower element types by handing back the same instance.
 */
package com.cyderex.commons.mf.ui.validation;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A base implementation for {@linkplain IFix fixes}, holding the description.
 *
 */
public abstract class AbstractFix<E> implements IFix<E> {

    private static final long serialVersionUID = 3517186433510208522L;

    private final String description;

    protected AbstractFix(final String description) {
        this.description = checkNotNull(description);
    }

    @Override
    public final String getDescription() {
        return this.description;
    }

    /**
     * A fix for elements of type E also fixes elements of any subtype of E; any other type is
     * rejected.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> IFix<T> getAdaptedFix(final Class<T> type) {
        // A fix whose element type is IMFElement adapts to any subtype of it; adapting to a
        // supertype or an unrelated type throws IllegalArgumentException.
        checkArgument(getElementType().isAssignableFrom(type),
                "Fix on %s cannot be adapted to %s", getElementType(), type);
        return (IFix<T>) this;
    }

    @Override
    public String toString() {
        return this.description;
    }
}
