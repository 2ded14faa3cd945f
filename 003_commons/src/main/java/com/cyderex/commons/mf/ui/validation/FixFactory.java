/*
 * Builds sequence fixes. The varargs overload gathers the first fix and the rest into one
 * immutable list in order and delegates to the Iterable overload, which wraps them in a
 * SequenceFix.
 */
package com.cyderex.commons.mf.ui.validation;

import com.google.common.collect.ImmutableList;

/**
 * A generic fix factory.
 *
 */
public class FixFactory implements IFixFactory {

    @Override
    public <E> IFix<E> sequence(final String description,
            final IFix<E> firstFix, final IFix<E>... otherFixes) {
        // Guava's ImmutableList builder throws NullPointerException on a null fix.
        return sequence(description, ImmutableList.<IFix<E>>builder()
                .add(firstFix)
                .add(otherFixes)
                .build());
    }

    @Override
    public <E> IFix<E> sequence(final String description,
            final Iterable<? extends IFix<E>> fixes) {
        return new SequenceFix<E>(description, fixes);
    }
}
