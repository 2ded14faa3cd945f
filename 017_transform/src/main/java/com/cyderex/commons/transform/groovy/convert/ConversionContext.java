/*
 * Per-conversion state shared by conversion steps: the source, the worker that supplies the output
 * format and converted tag handlers, and an issue list set exactly once.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

final class ConversionContext {
    private final Source source;
    private final GroovySourceWorker sourceWorker;
    /**
     * Null until initIssues runs; getIssues fails with IllegalStateException before then.
     */
    private @Nullable List<IssueImpl> issues;

    ConversionContext(Source source, GroovySourceWorker sourceWorker) {
        this.source = Preconditions.checkNotNull(source);
        this.sourceWorker = Preconditions.checkNotNull(sourceWorker);
    }

    Source getSource() {
        return this.source;
    }

    OutputFormat getOutputFormat() {
        return this.sourceWorker.getOutputFormat();
    }

    TagHandler getConvertedTagHandler(String prefix, String name) {
        // Only a TemplateSourceWorker can supply tag handlers; any other worker makes this throw
        // UnsupportedOperationException.
        if (!(this.sourceWorker instanceof TemplateSourceWorker)) {
            throw new UnsupportedOperationException(
                    "Tag handling is supported only when converting templates");
        }
        return ((TemplateSourceWorker) sourceWorker).getConvertedTagHandler(
                prefix, name);
    }

    void initIssues(List<IssueImpl> issues) {
        Preconditions.checkNotNull(issues);
        // A second call fails with IllegalStateException, even when it passes the same list.
        Preconditions.checkState(this.issues == null, "Issues already initialized");
        // The list is wrapped, not copied: callers cannot modify it through getIssues, but later
        // changes to the list passed in remain visible.
        this.issues = Collections.unmodifiableList(issues);
    }

    List<IssueImpl> getIssues() {
        Preconditions.checkState(this.issues != null, "Issues not yet initialized");
        return issues;
    }
}
