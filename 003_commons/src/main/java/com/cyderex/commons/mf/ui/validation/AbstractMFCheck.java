/*
 * Extends the generic check so that each problem it reports can carry the identifier of the
 * property tab showing the faulty value. createProblem hands out a builder of this class, which
 * stores the optional tab id. When the problem is built, the builder creates an MFProblemInfo that
 * copies the id from it.
 */
package com.cyderex.commons.mf.ui.validation;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.cyderex.commons.mf.IMFElement;
import com.google.common.base.Optional;

import javax.annotation.Nullable;

/**
 * An abstract validation check of Model Framework elements; its problems may name the property
 * tab that shows the faulty value.
 *
 */
public abstract class AbstractMFCheck<E extends IMFElement> extends AbstractCheck<E> {

    protected AbstractMFCheck(final Class<E> elementType) {
        super(elementType);
    }

    @Override
    protected Builder<?> createProblem(final IProblemInfo.IType problemType,
            final String message, final Object... args) {
        // The self type Builder<?> lets chained calls keep returning this builder kind.
        return new Builder<Builder<?>>(problemType, message, args);
    }

    protected class Builder<B extends Builder<?>> extends AbstractCheck<E>.Builder<B> {

        @Nullable
        private String propertyTabId;

        protected Builder(final IProblemInfo.IType problemType,
                final String message, final Object... args) {
            super(problemType, message, args);
        }

        /**
         * The tab can be named once per builder.
         */
        public B propertyTabId(String propertyTabId) {
            // A second call throws IllegalStateException; a null id throws NullPointerException
            // and leaves no tab recorded.
            checkState(this.propertyTabId == null, "Property tab identifier already specified");
            this.propertyTabId = checkNotNull(propertyTabId);
            return self();
        }

        @Override
        protected IProblemInfo<E> createProblemInfo() {
            return new MFProblemInfo<E>(this);
        }
    }

    protected static class MFProblemInfo<E extends IMFElement> extends AbstractCheck.ProblemInfo<E> {

        @Nullable
        private final String propertyTabId;

        protected MFProblemInfo(final AbstractMFCheck<E>.Builder<?> builder) {
            super(builder);
            // Copied once, so later changes to the builder do not reach this problem.
            this.propertyTabId = builder.propertyTabId;
        }

        public Optional<String> getPropertyTabId() {
            // Absent when the builder was never given a tab.
            return Optional.fromNullable(this.propertyTabId);
        }
    }
}
