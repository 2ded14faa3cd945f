/*
 * Resolves an issue by replacing it with a Tag rendered in a given TagMode. Both the expanded and
 * the final replacement text come from a ReplacementSerializer built on the current issues and
 * output format, with the TagHandler passed along for attribute typing.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;

import javax.annotation.Nullable;

/**
 * A resolution of an issue with an {@linkplain Tag XML tag} replacement.
 */
final class TagResolution extends AbstractResolution {
    /**
     * All three fields are required and checked for null in the constructor, so the serializing
     * methods pass them on without further checks.
     */
    private final Tag replacement;
    private final TagMode tagMode;
    private final TagHandler tagHandler;

    TagResolution(ConversionContext conversionContext,
            IssueImpl resolvedIssue, Tag replacement, TagMode tagMode,
            TagHandler tagHandler, @Nullable String description) {

        super(conversionContext, resolvedIssue, description);

        this.replacement = Preconditions.checkNotNull(replacement);
        this.tagMode = Preconditions.checkNotNull(tagMode);
        this.tagHandler = Preconditions.checkNotNull(tagHandler);
    }

    @Override
    Tag getReplacement() {
        return replacement;
    }

    @Override
    public String computeExpandedReplacement()
            throws ConflictingIssuesException {

        // A new serializer is built on each call. This method and computeReplacement differ only
        // in the third serialize argument: false here, true there.
        ReplacementSerializer serializer =
                new ReplacementSerializer(getIssues(), getOutputFormat());

        return serializer.serialize(replacement, tagMode, false, tagHandler);
    }

    @Override
    public String computeReplacement() throws ConversionException {
        ReplacementSerializer serializer =
                new ReplacementSerializer(getIssues(), getOutputFormat());

        return serializer.serialize(replacement, tagMode, true, tagHandler);
    }

    @Override
    public String toString() {
        return super.toString() + " (mode: " + tagMode + ")";
    }
}
