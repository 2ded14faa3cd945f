package com.cyderex.commons.mf.ui.validation;

import java.io.Serializable;

/**
 * A fix is the implementation of an action that should be performed on a
 * selected element in order to correct a problem.
 *
 */
public interface IFix<E> extends Serializable {

    /**
     * Returns a fix textual description.
     * @return a description.
     */
    String getDescription();

    /**
     * Returns the target element type on which the fix applies.
     *
     * @return the element type.
     */
    Class<E> getElementType();

    /**
     * Returns this fix adapted to the given element type.
     *
     * @param type
     *            the target fix type.
     * @return a fix.
     */
    <T> IFix<T> getAdaptedFix(final Class<T> type);

    /**
     * Applies the fix.
     *
     * @param fixContext
     *            the context.
     */
    void apply(final IFixContext<E> fixContext);
}
