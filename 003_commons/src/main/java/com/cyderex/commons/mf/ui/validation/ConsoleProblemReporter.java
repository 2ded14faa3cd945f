/*
 * Prints each problem with its effective severity to standard error as "severity: problem", where
 * the problem text is its info's toString.
 */
package com.cyderex.commons.mf.ui.validation;

/**
 * An implementation for console problem reporting.
 *
 */
public class ConsoleProblemReporter extends AbstractProblemReporter {

    @Override
    protected void reportProblem(final Problem problem,
            final Severity severity) {
        System.err.println(String.format("%s: %s", severity, problem));
    }
}
