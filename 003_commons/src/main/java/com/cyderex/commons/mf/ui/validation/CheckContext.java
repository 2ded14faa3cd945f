/*
 * Context handed to a check while it runs. Each addProblem wraps a target and problem info in a
 * Problem, sends it at once to the reporter, and then writes an optional debug line. The target
 * defaults to the element under validation.
 */
package com.cyderex.commons.mf.ui.validation;

import static com.google.common.base.Preconditions.checkNotNull;

import com.cyderex.commons.mf.ui.MFUIDebug;

/**
 * An implementation of {@link ICheckContext}.
 *
 */
final class CheckContext<E> extends AbstractValidationContext<E>
        implements ICheckContext<E> {

    private final IProblemReporter problemReporter;

    CheckContext(final E element,
            final IFixFactory fixFactory,
            final IProblemReporter problemReporter) {
        super(element, fixFactory);
        this.problemReporter = checkNotNull(problemReporter);
    }

    @Override
    public void addProblem(final IProblemInfo<E> problemInfo) {
        // The one-argument form targets the element being validated.
        doAddProblem(getElement(), problemInfo);
    }

    @Override
    public void addProblem(final Object targetElement,
            final IProblemInfo<E> problemInfo) {
        doAddProblem(targetElement, problemInfo);
    }

    private void doAddProblem(final Object targetElement,
            final IProblemInfo<E> problemInfo) {
        checkNotNull(targetElement);
        checkNotNull(problemInfo);
        final Problem problem = new Problem(targetElement, problemInfo);
        // Reporting happens synchronously here, before the debug line is written.
        this.problemReporter.reportProblem(problem);
        if (MFUIDebug.VALIDATION.isEnabled()) {
            // Runs of line breaks in the target's text collapse into one space, so each problem
            // fits on one log line.
            MFUIDebug.VALIDATION.debug("- Added problem '%s' on %s",
                    problemInfo,
                    targetElement.toString().replaceAll("[\\r\\n]+", " "));
        }
    }

}
