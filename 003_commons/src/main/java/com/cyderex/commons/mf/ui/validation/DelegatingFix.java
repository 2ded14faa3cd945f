package com.cyderex.commons.mf.ui.validation;

import java.util.List;

/**
 * A fix that delegates its application to a list of fixes created for the
 * fix context.
 *
 */
public abstract class DelegatingFix<E> extends AbstractFix<E> {

    private static final long serialVersionUID = -672687146205671244L;

    protected DelegatingFix(final String description) {
        super(description);
    }

    @Override
    public final void apply(final IFixContext<E> fixContext) {
        // Fixes are created anew on each apply and run in list order on the same context; an
        // exception stops the remaining ones.
        for (final IFix<E> fix : createFixes(fixContext)) {
            fix.apply(fixContext);
        }
    }

    /**
     * Creates the fix instances to delegate for.
     *
     * @param fixContext
     *            a fix context.
     * @return a list of fix instances.
     */
    protected abstract List<IFix<E>> createFixes(final IFixContext<E> fixContext);
}
