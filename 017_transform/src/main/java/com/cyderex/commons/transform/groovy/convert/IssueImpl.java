/*
 * Holds one conversion issue over a range of the expanded source, together with the resolutions
 * built from an IssueInfo and the resolution state the user chooses. The constructor turns each
 * ResolutionInfo into a Resolution through the ResolutionCreator, passing this issue along. An
 * issue is resolved either by one of its own Resolution objects or by free text, and setting one
 * clears the other. Replacement text is taken from the free text first, then from the chosen
 * resolution. If neither is set, computeReplacement falls back to the original text, while
 * computeExpandedReplacement throws. compareTo orders issues by start offset, then puts the wider
 * range first, then sorts by AST depth.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.transform.Span;

import java.util.List;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.ASTNode;

/**
 * Implementation of {@link Issue}.
 */
final class IssueImpl implements Issue, Comparable<IssueImpl> {

    private final ConversionContext conversionContext;
    private final int expandedStartOffset;
    private final int expandedEndOffset;
    @Nullable
    private final ASTNode ast;
    private final String title;
    @Nullable
    private final String description;
    private final List<Resolution> availableResolutions;
    @Nullable
    private final Resolution suggestedResolution;
    private final List<String> customResolutionHints;
    @Nullable
    private Resolution resolution = null;
    @Nullable
    private String resolutionText = null;

    IssueImpl(ConversionContext conversionContext, int expandedStartOffset, int expandedEndOffset, @Nullable ASTNode ast,
            final IssueInfo info, ResolutionCreator resolutionCreator) {
        // The range must be non-empty: offsets 5..5 are rejected, while 5..6 is accepted.
        Preconditions.checkArgument(expandedEndOffset > expandedStartOffset, "End offset must be greater than start offset");

        this.conversionContext = Preconditions.checkNotNull(conversionContext);
        this.expandedStartOffset = expandedStartOffset;
        this.expandedEndOffset = expandedEndOffset;
        this.ast = ast;
        this.title = info.getTitle();
        this.description = info.getDescriptionOrNull();
        Resolution suggestedResolution = null;
        ImmutableList.Builder<Resolution> availableResolutions = ImmutableList.builder();
        for (ResolutionInfo resolutionInfo : info.getResolutions()) {
            // This issue is handed out while availableResolutions, suggestedResolution and
            // customResolutionHints are still unassigned, so the creator must not read them during
            // this call.
            Resolution resolution = resolutionCreator.createResolution(conversionContext, this, resolutionInfo);
            availableResolutions.add(resolution);
            // The suggested option is matched by reference, not by equals. If the same
            // ResolutionInfo instance appears twice, the Resolution created last becomes the
            // suggested one.
            if (info.getSuggestedResolutionOrNull() == resolutionInfo) {
                suggestedResolution = resolution;
            }
        }
        this.availableResolutions = availableResolutions.build();
        this.suggestedResolution = suggestedResolution;
        this.customResolutionHints = info.getCustomResolutionHints();
    }

    int getExpandedStartOffset() {
        return expandedStartOffset;
    }

    int getExpandedEndOffset() {
        return expandedEndOffset;
    }

    @Override
    public Span getOriginalSpan() {
        // The expanded offsets are mapped back to the original source on every call, and nothing
        // is cached.
        return conversionContext.getSource().computeOriginalSpan(expandedStartOffset, expandedEndOffset);
    }

    @Override
    public String getOriginalText() {
        Span span = getOriginalSpan();
        // The start and end counts of the mapped span serve directly as substring indices into the
        // original text.
        return conversionContext.getSource().getOriginal().substring(span.getStart().getCount(), span.getEnd().getCount());
    }

    Optional<ASTNode> getAST() {
        return Optional.fromNullable(ast);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.fromNullable(description);
    }

    @Override
    public List<Resolution> getAvailableResolutions() {
        return availableResolutions;
    }

    @Override
    public Optional<Resolution> getSuggestedResolution() {
        return Optional.fromNullable(suggestedResolution);
    }

    @Override
    public List<String> getCustomResolutionHints() {
        return customResolutionHints;
    }

    @Override
    public boolean isResolved() {
        // At most one of the two fields is non-null, because each setter clears the other one.
        if (resolution == null && resolutionText == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isResoluvedByText() {
        if (resolutionText != null) {
            return true;
        }
        return false;
    }

    @Override
    public Optional<Resolution> getResolution() {
        return Optional.fromNullable(resolution);
    }

    @Override
    public Optional<String> getResolutionText() {
        return Optional.fromNullable(resolutionText);
    }

    @Override
    public void setResolution(Resolution resolution) {
        Preconditions.checkNotNull(resolution);
        // Only a resolution held in this issue's own list, compared with equals, is accepted; one
        // built for another issue fails with IllegalArgumentException.
        Preconditions.checkArgument(availableResolutions.contains(resolution), "Not one of the available resolutions");

        this.resolution = resolution;
        this.resolutionText = null;
    }

    @Override
    public void setResolutionText(String resolutionText) {
        Preconditions.checkNotNull(resolutionText);
        this.resolution = null;
        this.resolutionText = resolutionText;
    }

    @Override
    public void clearResolution() {
        this.resolution = null;
        this.resolutionText = null;
    }

    /**
     * Free text wins over a chosen resolution. A chosen resolution must extend AbstractResolution,
     * or the cast throws ClassCastException. An unresolved issue throws IllegalStateException
     * instead of falling back to the original text.
     */
    String computeExpandedReplacement() throws ConversionException {
        if (resolutionText != null) {
            return resolutionText;
        }
        if (resolution != null) {
            return ((AbstractResolution) resolution).computeExpandedReplacement();
        }
        throw new IllegalStateException("Issue is not resolved");
    }

    @Override
    public String computeReplacement() throws ConversionException {
        if (resolutionText != null) {
            return resolutionText;
        }
        if (resolution != null) {
            return resolution.computeReplacement();
        }
        // An unresolved issue yields its original text, so its range comes out unchanged.
        return getOriginalText();
    }

    @Override
    public int compareTo(IssueImpl o) {
        // A smaller start offset sorts first, e.g. 10 before 12.
        int c = this.getExpandedStartOffset() - o.getExpandedStartOffset();
        if (c == 0) {
            // With equal starts, the larger end sorts first, so an enclosing issue comes before
            // the ones inside it. Example: this 10..20 against o 10..30 gives c = 30 - 20 = 10, so
            // this sorts after o.
            c = o.getExpandedEndOffset() - this.getExpandedEndOffset();
        }
        // Depth breaks a tie only when both ranges match exactly and both nodes carry DEPTH
        // metadata; the lower depth sorts first. Otherwise the result stays 0.
        if (c == 0 && this.ast != null && o.ast != null) {
            Integer thisDepth = this.ast.getNodeMetaData(ASTMetaData.DEPTH);
            Integer oDepth = o.ast.getNodeMetaData(ASTMetaData.DEPTH);
            if (thisDepth != null && oDepth != null) {
                c = thisDepth - oDepth;
            }
        }
        return c;
    }

    @Override
    public String toString() {
        // The plural follows the count: 1 gives "(1 resolution)" and 0 gives "(0 resolutions)".
        return title + (availableResolutions.size() == 1 ? " (1 resolution)" : (" (" + availableResolutions.size() + " resolutions)"))
                + " at " + getOriginalSpan() + ": " + getOriginalText();
    }
}
