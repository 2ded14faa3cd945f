package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Implementation of {@link Step} that wraps a fixed set of rules.
 */
public final class FixedStep extends AbstractStep {
    /** Creates a new step with a single rule. */
    public static FixedStep create(String label, Rule rule) {
        // Null rules are rejected by the Guava set builder, and an empty rule set fails in the
        // constructor.
        return builder(label).addRule(rule).build();
    }

    /** Creates a new step with one or more rules. */
    public static FixedStep create(String label, Rule... rules) {
        return builder(label).addRules(Arrays.asList(rules)).build();
    }

    /** Creates a new step with a group of rules. */
    public static FixedStep create(String label, Collection<Rule> rules) {
        return builder(label).addRules(rules).build();
    }

    /** Creates a new step builder with a given label. */
    public static Builder builder(String label) {
        return new Builder(label);
    }

    /** Fluent builder for {@link FixedStep}. */
    public static final class Builder {
        private final String label;
        private final ImmutableSet.Builder<Rule> rules;

        /** Initializes the builder with the given label. */
        private Builder(final String label) {
            this.rules = ImmutableSet.builder();
            // A null label throws NullPointerException and an empty one throws
            // IllegalArgumentException, both before any rule is added.
            Preconditions.checkNotNull(label);
            Preconditions.checkArgument(!Strings.isNullOrEmpty(label), "Label is empty");
            this.label = label;
        }

        /** Adds a single rule. */
        public Builder addRule(final Rule rule) {
            rules.add(rule);
            return this;
        }

        /** Adds a bunch of rules. */
        public Builder addRules(final Collection<Rule> rules) {
            this.rules.addAll(rules);
            return this;
        }

        /** Builds a new step instance. */
        public FixedStep build() {
            // Each call snapshots the rules added so far, so the builder can be reused to build
            // larger steps.
            return new FixedStep(label, rules.build());
        }
    }

    private final Set<Rule> rules;

    /** Initializes the step with the given label and rules */
    private FixedStep(final String label, final Set<Rule> rules) {
        super(label);
        // A step without rules is rejected. Duplicate rules collapse in the set, so adding the
        // same rule twice counts once.
        Preconditions.checkArgument(!rules.isEmpty(), "No rules specified");
        // Keeps the exposed set immutable whatever set type is passed in.
        this.rules = ImmutableSet.copyOf(rules);
    }

    @Override
    public Set<Rule> getRules() {
        return rules;
    }
}
