/*
 * Turns an AST node into a resolution's replacement text. The node is kept unchanged and is
 * serialized only on request, by a ReplacementSerializer that also applies the conversion's other
 * resolved issues in the current output format.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.ASTNode;

/**
 * A resolution whose replacement is an AST node, serialized with the other resolved issues applied.
 */
final class ASTResolution extends AbstractResolution {

	private final ASTNode replacement;

	ASTResolution(ConversionContext conversionContext, IssueImpl resolvedIssue,
			ASTNode replacement, @Nullable String description) {
		super(conversionContext, resolvedIssue, description);
		// Throws NullPointerException on null, so getReplacement never returns null.
		this.replacement = Preconditions.checkNotNull(replacement);
	}

	@Override
	ASTNode getReplacement() {
		return replacement;
	}

	@Override
	String computeExpandedReplacement() throws ConversionException {
		// Builds a new serializer on every call from the current issues and output format, so
		// changes to either appear in the next result.
		return new ReplacementSerializer(getIssues(), getOutputFormat()).serialize(replacement,
				ImmutableSet.<IssueImpl> of());
	}

}
