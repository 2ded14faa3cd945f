/*
 * Wraps a Groovy compilation failure in a transform exception whose problem list joins the
 * problems already collected for the script source with those derived from the Groovy exception,
 * relocated through the source's relocation map. The constructor builds a reference to the source,
 * either an optional label plus the file's relative path or a shortened snippet of the script
 * text. Both message methods start with that reference. getMessage lists every problem whose
 * severity is ERROR or higher, then a count; getBriefMessage shows the single error or only the
 * count.
 */
package com.cyderex.commons.transform.groovy;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TransformException;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;

/**
 * Exception happened during compilation of groovy scripts.
 */
final class CompilationFailedException extends TransformException {

    private static final long serialVersionUID = -6886044978401458601L;

    private final @Nullable String sourceFileReference;


    CompilationFailedException(MultipleCompilationErrorsException compilationException,
            ScriptSource scriptSource, @Nullable String sourceTypeLabel, @Nullable File sourceFile) {
        // Problems come from a static helper because they must exist before the superclass
        // constructor runs; if the list is empty, the superclass falls back to one problem built
        // from the cause message.
        super(compilationException, createProblems(compilationException, scriptSource), sourceFile);


        StringBuilder s = new StringBuilder();
        if(sourceTypeLabel != null) {
            s.append(sourceTypeLabel);
            s.append(' ');
        }
        if(sourceFile != null) {
            s.append(GroovyRuntimeHelper.computeRelativeFilePath(sourceFile));
        } else {
            s.append("from source ");
            // Script text longer than 30 characters is cut to exactly 30 by replacing its middle
            // with " ... "; shorter text is kept whole.
            s.append(StringUtils.abbreviateMiddle(scriptSource.getScriptText(), " ... ", 30));
        }
        this.sourceFileReference = s.toString();
    }


    private static List<GroovyProblem> createProblems(MultipleCompilationErrorsException compilationException,
            ScriptSource scriptSource) {
        try {
            List<GroovyProblem> problems = scriptSource.getCollector().getProblems();
            return ImmutableList.<GroovyProblem>builder()
                    .addAll(problems)
                    .addAll(GroovyProblem.fromGroovyException(compilationException, scriptSource.getRelocationMap()))
                    .build();
        } catch(Throwable e) { //assert not happens
            // Any failure while gathering problems yields one generic error problem, so building
            // the exception does not fail for that reason.
            return ImmutableList.of((new GroovyProblem(GroovyProblem.Severity.ERROR, "Unknown problem")));
        }
    }


    /**
     * Returns a detailed error message with a complete list of errors.
     */
    @Override
    public String getMessage() {
        List<String> errorMessages = doGetErrorMessages();

        StringBuilder s = new StringBuilder(doGetMessagePrefix());
        for(String errorMessage : errorMessages) {
            s.append(SystemUtils.LINE_SEPARATOR);
            s.append("\t- ");
            s.append(errorMessage);
        }
        s.append(SystemUtils.LINE_SEPARATOR);
        s.append(errorMessages.size());
        // Example: one error ends with "1 error", three with "3 errors", and none with "0 errors".
        s.append(errorMessages.size() == 1 ? " error" : " errors"); //yes, pluralize
        return s.toString();
    }


    /**
     * Returns a short error message, containing a summary of the errors.
     */
    public String getBriefMessage() {
        List<String> errorMessages = doGetErrorMessages();

        /* use only first error */
        StringBuilder s = new StringBuilder(doGetMessagePrefix());
        // Only exactly one error is shown in full; zero or several give a count, for example " - 0
        // errors".
        if(errorMessages.size() == 1) {
            s.append(" - ");
            s.append(errorMessages.get(0));
        } else {
        /* use a reference to the whole error list */
            s.append(" - ");
            s.append(errorMessages.size());
            s.append(" errors");
        }
        return s.toString();
    }


    private String doGetMessagePrefix() {
        return "Unable to compile " + sourceFileReference;
    }


    private List<String> doGetErrorMessages() {
        List<String> messages = Lists.newArrayListWithExpectedSize(getProblems().size());
        for(GroovyProblem problem : getProblems()) {
            // Problems ranked below ERROR, such as warnings, are left out of both messages and of
            // the count.
            if(problem.getSeverity().ordinal() < GroovyProblem.Severity.ERROR.ordinal()) {
                continue;
            }

            Span location = problem.getLocation();
            // A problem without a location adds no " at " suffix.
            messages.add(problem.getDescription() + (location != null ? " at " + location.toUserFriendlyStartString() : ""));
        }
        return messages;
    }

}
