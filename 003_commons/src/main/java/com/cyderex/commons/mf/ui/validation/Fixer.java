/*
 * Applies one fix to each element of a collection, building a fresh fix context per element from
 * the held fix factory. A failure on one element goes to handleFixFault and does not stop the
 * remaining elements. Subclasses may override how contexts are created and how faults are handled.
 */
package com.cyderex.commons.mf.ui.validation;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.Collection;

/**
 * An application of fixes.
 *
 */
public class Fixer<E> {

    private final IFixFactory fixFactory;

    /**
     * Without an explicit factory, contexts get a plain FixFactory.
     */
    protected Fixer() {
        this.fixFactory = new FixFactory();
    }

    protected Fixer(final IFixFactory fixFactory) {
        this.fixFactory = checkNotNull(fixFactory);
    }

    /**
     * Applies a fix to a single element.
     *
     * @param fix
     *            a fix.
     * @param element
     *            an element.
     */
    public final void applyFix(final IFix<E> fix, final E element) {
        // ImmutableList.of throws NullPointerException for a null element.
        applyFix(fix, ImmutableList.of(element));
    }

    /**
     * Applies a fix to a collection of elements.
     *
     * @param fix
     *            a fix.
     * @param elements
     *            an elements collection.
     */
    public void applyFix(final IFix<E> fix, final Collection<E> elements) {
        checkNotNull(fix);
        checkNotNull(elements);
        MFUIDebug.VALIDATION.debug("Fix application started");
        MFUIDebug.VALIDATION.debug("Applying fix '%s' to %s elements",
                fix,
                elements.size());
        // Apply to all elements.
        for (final E element : elements) {
            final IFixContext<E> fixContext = createFixContext(element);
            // Catching Throwable also captures Errors, so one element's failure never aborts the
            // loop.
            try {
                fix.apply(fixContext);
            } catch (Throwable e) {
                MFUIDebug.VALIDATION.debug("Fix threw exception: %s", e);
                handleFixFault(fix, element, e);
            }
        }
        MFUIDebug.VALIDATION.debug("Fix application completed");
    }

    protected IFixContext<E> createFixContext(final E element) {
        return new FixContext<E>(element, this.fixFactory);
    }

    protected void handleFixFault(final IFix<E> fix, final E element,
            final Throwable e) {
        // By default the failure is logged as an error against the plugin's bundle.
        Logs.logError(e,
                String.format("Error applying fix '%s' to %s", fix, element),
                MFUIPlugin.getDefault().getBundle());
    }
}
