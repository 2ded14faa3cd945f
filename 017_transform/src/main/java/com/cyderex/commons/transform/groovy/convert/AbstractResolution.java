/*
 * Holds what every resolution shares: the conversion context, which supplies the output format and
 * the issue list, the issue being resolved, and an optional description. Subclasses supply the
 * replacement itself.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nullable;

abstract class AbstractResolution implements Resolution {
	private final ConversionContext conversionContext;
	private final IssueImpl resolvedIssue;
	@Nullable
	private final String description;

	protected AbstractResolution(final ConversionContext conversionContext,
			final IssueImpl resolvedIssue, @Nullable final String description) {
		this.conversionContext = Preconditions.checkNotNull(conversionContext);
		this.resolvedIssue = Preconditions.checkNotNull(resolvedIssue);
		this.description = description;
	}

	protected final OutputFormat getOutputFormat() {
		return this.conversionContext.getOutputFormat();
	}

	protected final List<IssueImpl> getIssues() {
		return this.conversionContext.getIssues();
	}

	protected final IssueImpl getResolvedIssue() {
		return this.resolvedIssue;
	}

	/**
	 * Used only by toString here. For example, description "Rename" with replacement x prints
	 * "Rename: x", and a null description prints just x.
	 */
	abstract Object getReplacement();

	@Override
	public final Optional<String> getDescription() {
		return Optional.fromNullable(this.description);
	}

	/**
	 * Delegates to computeExpandedReplacement, so subclasses change the result there rather than
	 * here.
	 */
	@Override
	public String computeReplacement() throws ConversionException {
		return computeExpandedReplacement();
	}

	abstract String computeExpandedReplacement() throws ConversionException;

	@Override
	public String toString() {
		return (this.description != null ? this.description + ": " : "")
				+ getReplacement();
	}

}
