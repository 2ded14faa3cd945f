package com.cyderex.commons.mf.ui.validation;

/**
 * A reporter of problems.
 *
 */
public interface IProblemReporter {

    /**
     * Implementations decide the severity and the output of each problem.
     */
    void reportProblem(final Problem problem);
}
