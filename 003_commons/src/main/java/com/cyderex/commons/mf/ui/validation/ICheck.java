package com.cyderex.commons.mf.ui.validation;

/**
 * A validation check contributes to a <em>visitor per element</em> algorithm
 * for model validation.
 *
 */
public interface ICheck<E> {

    /**
     * Returns the type of this check. The supplied type is used for locating a
     * check instance depending on element type.
     *
     * @return the type.
     */
    Class<E> getElementType();

    /**
     * Executes the actual check.
     *
     * @param checkContext
     *            a context.
     */
    void check(ICheckContext<E> checkContext);
}
