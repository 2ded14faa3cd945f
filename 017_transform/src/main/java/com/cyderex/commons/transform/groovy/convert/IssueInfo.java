/*
 * Immutable, builder-made description of an issue: a title, an optional description, the
 * resolution options in order, an optional suggested option and free-form hints. The Builder
 * collects the values, and build checks that the suggested option is one of those added. IssueImpl
 * reads it through the package-private getters that return null.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

public final class IssueInfo {

    public static Builder builder(String title) {
        return new Builder(title);
    }

    private final String title;
    @Nullable
    private final String description;
    private final List<ResolutionInfo> resolutions;
    @Nullable
    private final ResolutionInfo suggestedResolution;
    private final List<String> customResolutionHints;

    public static final class Builder {
        private final String title;
        @Nullable
        private String description;
        private final ImmutableList.Builder<ResolutionInfo> resolutions = ImmutableList.builder();
        @Nullable
        private ResolutionInfo suggestedResolution;
        private final ImmutableList.Builder<String> customResolutionHints = ImmutableList.builder();

        private Builder(String title) {
            this.title = Preconditions.checkNotNull(title);
        }

        public Builder description(String description) {
            // The description can be set only once; a second call throws IllegalStateException
            // even when it passes the same text.
            Preconditions.checkState(this.description == null, "Description already specified");
            this.description = Preconditions.checkNotNull(description);
            return this;
        }

        public Builder addResolution(ResolutionInfo resolution) {
            // Duplicates are kept. A null option is rejected by the immutable list builder.
            resolutions.add(resolution);
            return this;
        }

        public Builder suggestedResolution(ResolutionInfo suggestedResolution) {
            Preconditions.checkState(this.suggestedResolution == null, "Suggested resolution already specified");
            // Like the description, the suggested option can be set only once, and it must not be
            // null.
            this.suggestedResolution = Preconditions.checkNotNull(suggestedResolution);
            return this;
        }

        public Builder addCustomResolutionHint(String hint) {
            // An empty hint is rejected, and a null hint fails with NullPointerException on
            // isEmpty.
            Preconditions.checkArgument(!hint.isEmpty(), "Hint text is empty");
            customResolutionHints.add(hint);
            return this;
        }

        public IssueInfo build() {
            return new IssueInfo(this);
        }
    }

    private IssueInfo(Builder builder) {
        this.title = builder.title;
        this.description = builder.description;
        this.resolutions = builder.resolutions.build();
        // ResolutionInfo has no equals of its own, so this check is by identity. The suggested
        // option must be the very instance passed to addResolution: two separate create("x") calls
        // give two different options, and suggesting one that was never added fails here.
        Preconditions.checkArgument(builder.suggestedResolution == null || resolutions.contains(builder.suggestedResolution),
                "Suggested resolution is not one of the available ones");
        this.suggestedResolution = builder.suggestedResolution;
        this.customResolutionHints = builder.customResolutionHints.build();
    }

    public String getTitle() {
        return title;
    }

    public Optional<String> getDescription() {
        return Optional.fromNullable(description);
    }

    @Nullable
    String getDescriptionOrNull() {
        return description;
    }

    public List<ResolutionInfo> getResolutions() {
        return resolutions;
    }

    public Optional<ResolutionInfo> getSuggestedResolution() {
        return Optional.fromNullable(suggestedResolution);
    }

    @Nullable
    ResolutionInfo getSuggestedResolutionOrNull() {
        return suggestedResolution;
    }

    public List<String> getCustomResolutionHints() {
        return customResolutionHints;
    }

    @Override
    public String toString() {
        // Uses the same singular and plural wording as IssueImpl.toString.
        return title + (resolutions.size() == 1 ? " (1 resolution)" : (" (" + resolutions.size() + " resolutions)"));
    }
}
