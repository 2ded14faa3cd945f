package com.cyderex.commons.mf.ui.validation;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.List;

/**
 * A distributed fix applies a fix to each of the elements found from the
 * element of the fix context.
 *
 */
public abstract class DistributedFix<E> extends AbstractFix<E> {

    private static final long serialVersionUID = 5998007005369207027L;

    private final IFix<E> fix;

    /**
     * The description is taken from the wrapped fix.
     */
    protected DistributedFix(final IFix<E> fix) {
        super(fix.getDescription());
        this.fix = checkNotNull(fix);
    }

    @Override
    public final void apply(final IFixContext<E> fixContext) {
        // An empty list applies nothing.
        final List<E> replacementElements = findElements(fixContext.getElement());
        for (final E replacementElement : replacementElements) {
            // Each found element gets its own derived context, which shares the original fix
            // factory.
            fix.apply(fixContext.withElement(replacementElement));
        }
    }

    /**
     * Finds the elements to which the fix is applied.
     *
     * @param baseElement
     *            a base element.
     * @return a list of element instances.
     */
    protected abstract List<E> findElements(final E baseElement);
}
