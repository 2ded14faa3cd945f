/*
 * Unchecked exception for template evaluation failures that always carries an EvaluateProblem,
 * built from its own message when none is passed, and whose message adds the problem's start
 * location and file name when present.
 */
package com.cyderex.commons.transform;

import com.cyderex.commons.transform.groovy.EvaluateProblem;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public final class EvaluateException extends RuntimeException {

    private static final long serialVersionUID = -6537844003942521917L;

    private final static String DEFAULT_MESSAGE = "Error during template evaluation";

    private EvaluateProblem problem;

    /**
     * Leaves the message null, so the problem gets a null message and getMessage later falls back
     * to DEFAULT_MESSAGE.
     */
    public EvaluateException() {
        initProblem(null);
    }

    public EvaluateException(Throwable cause) {
        super(getCauseMessage(cause), cause);
        initProblem(null);
    }

    public EvaluateException(Throwable cause, EvaluateProblem problem) {
        super(getCauseMessage(cause), cause);
        initProblem(problem);
    }

    private static String getCauseMessage(Throwable cause) {
        if (cause != null) {
            String message = cause.getMessage();
            // A cause without a message is described by its toString, which usually names its
            // class.
            return (message == null) ? cause.toString() : message;
        } else {
            return DEFAULT_MESSAGE;
        }
    }

    private void initProblem(EvaluateProblem problem) {
        if (problem == null) {
            // Calls super.getMessage because the overridden getMessage reads problem, which is
            // still null here.
            this.problem = new EvaluateProblem(super.getMessage(), null, null);
        } else {
            this.problem = problem;
        }
    }

    public EvaluateProblem getProblem() {
        return problem;
    }
    
    public String getMessage(){
        String message = StringUtils.defaultString(super.getMessage(), DEFAULT_MESSAGE);
        // Without a location, only the plain message is returned.
        if (problem.getLocation() != null) {
        	message = message + SystemUtils.LINE_SEPARATOR;
        	message = message + "\t[occurred at " + problem.getLocation().toUserFriendlyStartString();
        	if (problem.getFile() != null) {
            	message = message + " in " + problem.getFile().getName();
        	}
        	message = message + "]";
        }
        return message;
    }

}
