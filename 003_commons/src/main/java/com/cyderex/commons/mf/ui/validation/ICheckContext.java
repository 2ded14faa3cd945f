package com.cyderex.commons.mf.ui.validation;

/**
 * A check context, which is valid only during {@link ICheck#check(ICheckContext)} execution.
 *
 */
public interface ICheckContext<E> {

    /**
     * Returns the element under validation. It is never null.
     *
     * @return the element.
     */
    E getElement();

    /**
     * Adds a problem on the element under validation.
     *
     * @param problemInfo
     *            the problem information.
     */
    void addProblem(final IProblemInfo<E> problemInfo);

    /**
     * Adds a problem on a given target element.
     * @param targetElement
     *            the element the problem refers to.
     * @param problemInfo
     *            the problem information.
     */
    void addProblem(final Object targetElement,
            final IProblemInfo<E> problemInfo);

    /**
     * Returns a factory for problem fixes.
     * @return the factory.
     */
    IFixFactory getFixFactory();
}
