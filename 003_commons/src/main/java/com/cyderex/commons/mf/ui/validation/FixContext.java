/*
 * Fix context whose withElement builds a new context for another element that shares the same fix
 * factory, leaving this context unchanged.
 */
package com.cyderex.commons.mf.ui.validation;

/**
 * An implementation of {@link IFixContext}.
 *
 */
final class FixContext<E> extends AbstractValidationContext<E> implements IFixContext<E> {

    FixContext(final E element, final IFixFactory fixFactory) {
        super(element, fixFactory);
    }

    @Override
    public FixContext<E> withElement(final E replacementElement) {
        return new FixContext<E>(replacementElement, this.getFixFactory());
    }

}
