/*
 * Subclasses pass their element type, which is checked for null and returned from getElementType,
 * and implement createProblem to start their own Builder. A builder takes the type and message,
 * collects fixes through setters chained with self, and build hands off to the subclass's
 * createProblemInfo. That method can pass the builder to the ProblemInfo constructor, which copies
 * the collected fields.
 */
package com.cyderex.commons.mf.ui.validation;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * A base implementation for {@linkplain ICheck checks}: it holds the element type and builds
 * the problems that a check adds to its {@link ICheckContext}.
 *
 */
public abstract class AbstractCheck<E> implements ICheck<E> {

    private final Class<E> elementType;

    protected AbstractCheck(final Class<E> elementType) {
        this.elementType = checkNotNull(elementType);
    }

    @Override
    public final Class<E> getElementType() {
        return this.elementType;
    }

    /**
     * Starts a problem of the given type. The message is a {@link String#format} template
     * filled with the arguments.
     */
    protected abstract Builder<?> createProblem(final IProblemInfo.IType problemType,
            final String message, final Object... args);

    /**
     * Builds the information of one problem; subclasses add their own settings and return
     * their own builder type from each setter through {@link #self()}.
     */
    protected abstract class Builder<B extends Builder<?>> {

        private final IProblemInfo.IType problemType;

        private final String message;

        private final List<IFix<?>> fixes = Lists.newArrayList();

        protected Builder(final IProblemInfo.IType problemType,
                final String message, final Object... args) {
            this.problemType = checkNotNull(problemType);
            // With no arguments the message is used as is, so a literal percent sign needs no
            // escaping; with arguments it is a format template. Example: "%s missing" with "name"
            // gives "name missing".
            this.message = args.length == 0 ? checkNotNull(message) : String.format(message, args);
        }

        /**
         * Offers a fix for the problem; fixes keep the order they are added in.
         */
        public B fix(final IFix<?> fix) {
            // Null fixes are rejected here, so the list never holds one.
            this.fixes.add(checkNotNull(fix));
            return self();
        }

        @SuppressWarnings("unchecked")
        protected final B self() {
            // Unchecked, but holds as long as each subclass passes its own type as B.
            return (B) this;
        }

        public final IProblemInfo<E> build() {
            // Each call asks the subclass for a new info, so more fixes can be added and the
            // builder built again.
            return createProblemInfo();
        }

        protected abstract IProblemInfo<E> createProblemInfo();
    }

    /**
     * The information a builder collected, fixed when the info is created.
     */
    protected static class ProblemInfo<E> implements IProblemInfo<E> {

        private final IProblemInfo.IType problemType;

        private final String message;

        private final List<IFix<?>> fixes;

        /**
         * Reads the builder's private fields, which is allowed because both classes are nested in
         * AbstractCheck.
         */
        protected ProblemInfo(final AbstractCheck<E>.Builder<?> builder) {
            this.problemType = builder.problemType;
            this.message = builder.message;
            // A copy, so fixes added to the builder afterwards do not change this info.
            this.fixes = ImmutableList.copyOf(builder.fixes);
        }

        @Override
        public IProblemInfo.IType getType() {
            return this.problemType;
        }

        @Override
        public String getMessage() {
            return this.message;
        }

        @Override
        public Collection<? extends IFix<?>> getFixes() {
            return this.fixes;
        }

        @Override
        public String toString() {
            // The message alone, so a problem prints as its text.
            return this.message;
        }
    }
}
