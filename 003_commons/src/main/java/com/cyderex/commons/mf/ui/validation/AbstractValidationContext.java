/*
 * Shared base for check and fix contexts that holds the element being worked on and the fix
 * factory. Both are required non-null at construction, so the getters never return null.
 */
package com.cyderex.commons.mf.ui.validation;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An abstract implementation for contexts.
 *
 */
abstract class AbstractValidationContext<E> {

    private final E element;

    private final IFixFactory fixFactory;

    AbstractValidationContext(final E element, final IFixFactory fixFactory) {
        this.element = checkNotNull(element);
        this.fixFactory = checkNotNull(fixFactory);
    }

    public E getElement() {
        return this.element;
    }

    public IFixFactory getFixFactory() {
        return this.fixFactory;
    }
}
