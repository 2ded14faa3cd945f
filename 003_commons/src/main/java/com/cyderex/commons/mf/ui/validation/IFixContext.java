package com.cyderex.commons.mf.ui.validation;

/**
 * A fix context, which is valid only during {@link IFix#apply(IFixContext)} execution.
 *
 */
public interface IFixContext<E> {

    /**
     * Returns the element under editing. It is never null.
     *
     * @return the element.
     */
    E getElement();

    /**
     * Derives a context for an element.
     * @param replacementElement
     *            the element of the derived context.
     * @return the context.
     */
    IFixContext<E> withElement(final E replacementElement);

    /**
     * Returns a fix factory.
     * @return the factory.
     */
    IFixFactory getFixFactory();
}
