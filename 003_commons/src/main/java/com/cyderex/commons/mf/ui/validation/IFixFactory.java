package com.cyderex.commons.mf.ui.validation;

/**
 * A fix factory.
 *
 */
public interface IFixFactory {

    /**
     * Creates a sequence of fixes.
     *
     * @param description
     *            the fix description.
     * @param firstFix
     *            the first fix object.
     * @param otherFixes
     *            the other fixes.
     * @return the fix.
     */
    <E> IFix<E> sequence(final String description,
            final IFix<E> firstFix, final IFix<E>... otherFixes);

    /**
     * Creates a sequence of fixes.
     *
     * @param description
     *            the fix description.
     * @param fixes
     *            the fixes.
     * @return the fix.
     */
    <E> IFix<E> sequence(final String description,
            final Iterable<? extends IFix<E>> fixes);
}
