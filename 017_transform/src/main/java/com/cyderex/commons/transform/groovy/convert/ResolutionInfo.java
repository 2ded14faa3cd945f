/*
 * Immutable description of one resolution option: exactly one replacement, which is text, an AST
 * node or a tag, plus an optional description. The static factories choose the kind, and only the
 * typed getter matching that kind returns a present value. Instances compare by identity, which
 * the suggested-option checks in IssueInfo and IssueImpl depend on.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.ASTNode;

public final class ResolutionInfo {

    public static ResolutionInfo create(String replacementText) {
        return new ResolutionInfo(replacementText, null);
    }

    public static ResolutionInfo create(String replacementText, String description) {
        // The two-argument forms reject a null description; use the one-argument form to have
        // none.
        Preconditions.checkNotNull(description);
        return new ResolutionInfo(replacementText, description);
    }

    public static ResolutionInfo create(ASTNode replacementAST) {
        return new ResolutionInfo(replacementAST, null);
    }

    public static ResolutionInfo create(ASTNode replacementAST, String description) {
        Preconditions.checkNotNull(description);
        return new ResolutionInfo(replacementAST, description);
    }

    public static ResolutionInfo create(Tag replacementTag) {
        return new ResolutionInfo(replacementTag, null);
    }

    public static ResolutionInfo create(Tag replacementTag, String description) {
        Preconditions.checkNotNull(description);
        return new ResolutionInfo(replacementTag, description);
    }

    /**
     * Holds a String, an ASTNode or a Tag, picked by which private constructor the overload
     * resolves to.
     */
    private final Object replacement;
    @Nullable
    private final String description;

    private ResolutionInfo(String replacementText, @Nullable String description) {
        // A null replacement is rejected, so exactly one typed getter is ever present.
        this.replacement = Preconditions.checkNotNull(replacementText);
        this.description = description;
    }

    private ResolutionInfo(ASTNode replacementAST, @Nullable String description) {
        this.replacement = Preconditions.checkNotNull(replacementAST);
        this.description = description;
    }

    private ResolutionInfo(Tag replacementTag, @Nullable String description) {
        this.replacement = Preconditions.checkNotNull(replacementTag);
        this.description = description;
    }

    public Optional<String> getReplacementText() {
        if (this.replacement instanceof String) {
            // fromNullable never yields absent here, because the replacement is never null.
            return Optional.fromNullable((String) this.replacement);
        } else {
            return Optional.absent();
        }
    }

    public Optional<ASTNode> getReplacementAST() {
        if (this.replacement instanceof ASTNode) {
            return Optional.fromNullable((ASTNode) this.replacement);
        } else {
            return Optional.absent();
        }
    }

    public Optional<Tag> getReplacementTag() {
        if (this.replacement instanceof Tag) {
            return Optional.fromNullable((Tag) this.replacement);
        } else {
            return Optional.absent();
        }
    }

    /**
     * Untyped access for code that handles all three kinds itself.
     */
    Object getReplacement() {
        return replacement;
    }

    public Optional<String> getDescription() {
        return Optional.fromNullable(description);
    }

    @Nullable
    String getDescriptionOrNull() {
        return description;
    }

    @Override
    public String toString() {
        // Gives "description: replacement" when a description exists, and otherwise just the
        // replacement.
        return (description != null ? (description + ": ") : "") + replacement;
    }
}
