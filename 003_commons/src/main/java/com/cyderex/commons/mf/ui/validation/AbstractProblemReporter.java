/*
 * Resolves the effective severity of each problem from per-type overrides before handing it to the
 * subclass. setSeverity fills the override map, and reportProblem consults it, falling back to the
 * type's default severity.
 */
package com.cyderex.commons.mf.ui.validation;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A base implementation for {@linkplain IProblemReporter reporters}.
 *
 */
public abstract class AbstractProblemReporter implements IProblemReporter {

    /**
     * Holds only overrides that differ from a type's default; a plain HashMap with no
     * synchronization.
     */
    private final Map<IProblemInfo.IType, Severity> severities;

    protected AbstractProblemReporter() {
        this.severities = Maps.newHashMap();
    }

    public void setSeverity(final IProblemInfo.IType problemType,
            final Severity severity) {
        checkNotNull(severity);
        // Setting a severity equal to the default removes any override, so the map never keeps
        // redundant entries.
        if (problemType.getDefaultSeverity() != severity) {
            this.severities.put(problemType, severity);
        } else {
            this.severities.remove(problemType);
        }
    }

    @Override
    public final void reportProblem(final Problem problem) {
        final IProblemInfo.IType problemType = problem.getType();
        // Example: a type defaulting to WARNING with an ERROR override resolves to ERROR; with no
        // entry it resolves to WARNING.
        final Severity severity = MoreObjects.firstNonNull(this.severities
                .get(problemType),
                problemType.getDefaultSeverity());
        reportProblem(problem, severity);
    }

    protected abstract void reportProblem(final Problem problem,
            final Severity severity);

}
