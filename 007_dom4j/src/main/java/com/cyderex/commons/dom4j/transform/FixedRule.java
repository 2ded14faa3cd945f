package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

import org.dom4j.NodeFilter;

/**
 * Fixed rule matching node set to a transformation.
 */
public final class FixedRule implements Rule {
    /** An immutable set of node filters matching nodes for this rule. */
    private final Set<NodeFilter> filters;

    /** The transformation to the matched nodes. */
    private final NodeTransformation transformation;

    /** Creates a rule matched by a single node filter. */
    public static FixedRule create(NodeFilter filter,
            NodeTransformation transformation) {
        return builder().match(filter).build(transformation);
    }

    /** Creates a rule matched by any node filter. */
    public static FixedRule create(Collection<NodeFilter> filters,
            NodeTransformation transformation) {
        return builder().matchAny(filters).build(transformation);
    }

    /** Creates a new fixed rule builder. */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A fixed rule builder. Use {@link FixedRule#builder()} to create a new
     * rule builder.
     */
    public static final class Builder {
        /**
         * The list keeps duplicates until build, and ImmutableList.Builder rejects null filters
         * when they are added.
         */
        private final ImmutableList.Builder<NodeFilter> filters = ImmutableList
                .builder();

        private Builder() {
        }

        public Builder match(NodeFilter filter) {
            filters.add(filter);
            return this;
        }

        public Builder matchAny(Collection<NodeFilter> filters) {
            // A null collection or a null element fails here. Filters accumulate across calls.
            this.filters.addAll(filters);
            return this;
        }

        public FixedRule build(NodeTransformation transformation) {
            // The builder is not reset, so a second build reuses all filters added so far.
            return new FixedRule(filters.build(), transformation);
        }
    }

    private FixedRule(Collection<NodeFilter> filters,
            NodeTransformation transformation) {
        // A builder with no match call fails here with IllegalArgumentException.
        Preconditions.checkArgument(!filters.isEmpty(), "No filters specified");
        // The set copy drops duplicate filters and keeps first-seen order.
        this.filters = ImmutableSet.copyOf(filters);
        this.transformation = Preconditions.checkNotNull(transformation);
    }

    /**
     * Gets the set of filters matching the nodes this rule applies to.
     */
    @Override
    public Collection<NodeFilter> getFilters() {
        // The returned set is immutable.
        return filters;
    }

    /** Gets the transformation to apply to the matching nodes. */
    @Override
    public NodeTransformation getTransformation() {
        return transformation;
    }

}
