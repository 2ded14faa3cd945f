/*
 * Immutable pairing of a non-null target and a non-null problem info; type, message and toString
 * all delegate to the info. The constructor is package-private, so problems are created inside
 * this package, for example by CheckContext.
 */
package com.cyderex.commons.mf.ui.validation;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An information about a validation problem.
 *
 */
public final class Problem {

    /**
     * Typed as Object because the target may differ from the element type being checked.
     */
    private final Object element;

    private final IProblemInfo<?> problemInfo;

    Problem(final Object element,
            final IProblemInfo<?> problemInfo) {
        this.element = checkNotNull(element);
        this.problemInfo = checkNotNull(problemInfo);
    }

    public Object getElement() {
        return element;
    }

    public IProblemInfo.IType getType() {
        return this.problemInfo.getType();
    }

    public String getMessage() {
        return this.problemInfo.getMessage();
    }

    public IProblemInfo<?> getInfo() {
        return problemInfo;
    }

    @Override
    public String toString() {
        return this.problemInfo.toString();
    }
}
