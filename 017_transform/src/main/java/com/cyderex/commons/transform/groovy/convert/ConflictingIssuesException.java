/*
 * Conversion failure that carries the two issues found to conflict, so a caller can report both
 * alongside the message.
 */
package com.cyderex.commons.transform.groovy.convert;

public class ConflictingIssuesException extends ConversionException {
    private static final long serialVersionUID = 8655885626794199126L;
    /**
     * Stored as given, without a null check; the same holds for the second issue.
     */
    private final Issue firstIssue;
    private final Issue secondIssue;

    public ConflictingIssuesException(String message, Issue firstIssue,
            Issue secondIssue) {
        super(message);
        this.firstIssue = firstIssue;
        this.secondIssue = secondIssue;
    }

    public Issue getFirstIssue() {
        return firstIssue;
    }

    public Issue getSecondIssue() {
        return secondIssue;
    }
}
