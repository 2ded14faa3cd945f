/*
 * A resolution whose replacement is a fixed string given at construction. A null replacement is
 * rejected by checkNotNull. getReplacement and computeExpandedReplacement both return that string
 * unchanged.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

final class TextResolution extends AbstractResolution {

	private final String replacement;

	TextResolution(ConversionContext conversionContext, IssueImpl resolvedIssue,
			String replacement, @Nullable String description) {
		super(conversionContext, resolvedIssue, description);
		this.replacement = Preconditions.checkNotNull(replacement);
	}

	@Override
	String getReplacement() {
		return replacement;
	}

	@Override
	public String computeExpandedReplacement() {
		// Just return the fixed replacement.
		return replacement;
	}

}
