/*
 * Turns issues reported by finders into IssueImpl entries, which are appended to the list handed
 * in at construction, in call order. For a script issue, the offsets come from the expanded span
 * of the Groovy AST node. For a tag issue, the offsets come from the tag template marker comment
 * found near the tag's open or close position. Each entry gets a ResolutionCreator that later
 * builds its Resolutions from the ResolutionInfo objects: a script creator, or a tag creator in
 * standalone, open or close mode.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.groovy.convert.tree.PlainGroovyNode;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;

import java.util.List;
import java.util.regex.Matcher;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.expr.ClosureExpression;

final class FinderContextImpl implements FinderContext {

	private final ConversionContext conversionContext;

	/**
	 * Supplied by the caller and shared with it. Every addIssue path ends by appending one
	 * IssueImpl here; nothing is ever removed.
	 */
	private final List<IssueImpl> foundIssuesList;

	FinderContextImpl(
		ConversionContext conversionContext,
		List<IssueImpl> foundIssuesList) {
		this.conversionContext = Preconditions.checkNotNull(conversionContext);
		this.foundIssuesList = Preconditions.checkNotNull(foundIssuesList);
	}

	@Override
	public void addIssue(ASTNode ast, IssueInfo info) {
		// The node wrapper supplies the first and last expanded positions. The span's start and
		// end counts become the issue's offsets in the expanded source.
		PlainGroovyNode node = PlainGroovyNode.of(ast);
		Span span = conversionContext.getSource()
			.computeExpandedSpan(
				node.getExpandedPosition(),
				node.getExpandedLastPosition());
		addIssue(
			span.getStart().getCount(),
			span.getEnd().getCount(),
			ast,
			info,
			SCRIPT_RESOLUTION_CREATOR);
	}

	@Override
	public void addIssue(Tag tag, IssueInfo info) {
		boolean standalone = !tag.isBodyPresent();
		ClosureExpression body = tag.getBody().orNull();
		boolean mayAlterTag = false;
		boolean mayRenameTag = false;
		// The body is compared by identity, so a replacement tag must carry the same
		// ClosureExpression object. A replacement that changes prefix or name sets mayRenameTag,
		// and a resolution with no replacement tag sets mayAlterTag. Either flag means the close
		// part of a tag with a body also needs an issue.
		for (ResolutionInfo resolutionInfo : info.getResolutions()) {
			Tag replacementTag = resolutionInfo.getReplacementTag().orNull();
			if (replacementTag != null) {
				boolean changesName =
					!replacementTag.getPrefix().equals(tag.getPrefix()) ||
					!replacementTag.getName().equals(tag.getName());
				boolean changesBody =
					replacementTag.getBody().orNull() != body;
				Preconditions.checkArgument(
					!changesBody,
					"Resolution %s replaces the tag with another having a different body",
					resolutionInfo);
				if (changesName)
					mayRenameTag = true;
			}
			else {
				mayAlterTag = true;
			}
		}
		ResolutionCreator tagStartRC = standalone ?
			STANDALONE_TAG_RESOLUTION_CREATOR :
			OPRN_TAG_RESOLUTION_CREATOR;
		ResolutionCreator tagEndRC =
			standalone ? null : CLOSE_TAG_RESOLUTION_CREATOR;
		if (tagStartRC != null) {
			// Both the start and the end of the enlarged span come from the single opening
			// position. The marker is then searched for within that span.
			Position pos = tag.getExpandedPosition();
			Span openTagSpan =
				conversionContext.getSource().computeEnlargedExpandedSpan(pos, pos);
			addIssueOnTagTemplate(openTagSpan, null, info, tagStartRC);
		}
		// Example: a tag with a body whose only resolution swaps in a tag with the same prefix,
		// name and body leaves both flags false, so only the open issue is added. A text-only
		// resolution sets mayAlterTag, so the close issue is added too, with the same info.
		if (tagEndRC != null && (mayRenameTag || mayAlterTag)) {
			Position pos = tag.getExpandedLastPosition();
			Span closeTagSpan =
				conversionContext.getSource().computeEnlargedExpandedSpan(pos, pos);
			addIssueOnTagTemplate(closeTagSpan, null, info, tagEndRC);
		}
	}

	@Override
	public void addIssue(
		Tag tag,
		IssueInfo infoOnStandalone,
		IssueInfo infoOnOpen,
		IssueInfo infoOnClose) {
		boolean standalone = !tag.isBodyPresent();
		ClosureExpression body = tag.getBody().orNull();
		// The checks run on all three infos before anything is added, whether or not this
		// occurrence is standalone.
		for (ResolutionInfo resolutionInfo : infoOnStandalone.getResolutions()) {
			Tag replacementTag = resolutionInfo.getReplacementTag().orNull();
			if (replacementTag != null) {
				boolean changesBody = replacementTag.getBody().orNull() != body;
				Preconditions.checkArgument(
					!changesBody,
					"Resolution %s replaces the tag with another having a different body",
					resolutionInfo);
			}
		}
		for (ResolutionInfo resolutionInfo : Iterables.concat(
			infoOnOpen.getResolutions(),
			infoOnClose.getResolutions())) {
			Tag replacementTag = resolutionInfo.getReplacementTag().orNull();
			Preconditions.checkArgument(
				replacementTag == null,
				"Non-standalone-tag resolution %s performs a full tag replacement",
				resolutionInfo);
		}
		// The info is chosen by the actual occurrence: a standalone tag uses only
		// infoOnStandalone, and a tag with a body uses infoOnOpen and infoOnClose.
		IssueInfo startIssue = standalone ? infoOnStandalone : infoOnOpen;
		IssueInfo endIssue = standalone ? null : infoOnClose;
		ResolutionCreator tagStartRC = standalone ?
			STANDALONE_TAG_RESOLUTION_CREATOR :
			OPRN_TAG_RESOLUTION_CREATOR;
		ResolutionCreator tagEndRC =
			standalone ? null : CLOSE_TAG_RESOLUTION_CREATOR;
		if (tagStartRC != null) {
			Position pos = tag.getExpandedPosition();
			Span openTagSpan =
				conversionContext.getSource().computeEnlargedExpandedSpan(pos, pos);
			addIssueOnTagTemplate(openTagSpan, null, startIssue, tagStartRC);
		}
		// Unlike the single-info overload, the close issue is added whenever the tag has a body.
		if (tagEndRC != null) {
			Position pos = tag.getExpandedLastPosition();
			Span closeTagSpan =
				conversionContext.getSource().computeEnlargedExpandedSpan(pos, pos);
			addIssueOnTagTemplate(closeTagSpan, null, endIssue, tagEndRC);
		}
	}

	private void addIssueOnTagTemplate(
		Span spanInSection,
		@Nullable ASTNode ast,
		IssueInfo info,
		ResolutionCreator resolutionCreator) {
		// Offsets index into the expanded source text, and capture group 1 of the marker match
		// becomes the issue range. Example: candidateStart 100 with group 1 at 5..12 in the
		// substring gives an issue at 105..112. No match throws IllegalArgumentException.
		int candidateStart = spanInSection.getStart().getCount();
		int candidateEnd = spanInSection.getEnd().getCount();
		String candicateText =
			conversionContext.getSource().getExpanded().substring(candidateStart, candidateEnd);
		Matcher m = TagTemplateMarker.commentPattern().matcher(candicateText);
		if (!m.find())
			throw new IllegalArgumentException(
				String.format(
					"Span %s is not inside a tag template section",
					spanInSection));
		addIssue(
			candidateStart + m.start(1),
			candidateStart + m.end(1),
			ast,
			info,
			resolutionCreator);
	}

	/**
	 * Every public addIssue overload ends here; ast is null for all tag issues.
	 */
	private void addIssue(
		int startOffset,
		int endOffset,
		@Nullable ASTNode ast,
		IssueInfo info,
		ResolutionCreator resolutionCreator) {
		foundIssuesList.add(
			new IssueImpl(
				conversionContext,
				startOffset,
				endOffset,
				ast,
				info,
				resolutionCreator));
	}

	private static final ResolutionCreator SCRIPT_RESOLUTION_CREATOR =
		new ScriptResolutionCreator();

	/**
	 * Builds resolutions for issues located by an AST node. When both an AST and text are given,
	 * the AST wins. When neither is given, IllegalArgumentException is thrown at resolution time,
	 * not when the issue is added.
	 */
	private static class ScriptResolutionCreator
		implements
		ResolutionCreator {

		@Override
		public Resolution createResolution(
			ConversionContext conversionContext,
			IssueImpl resolvedIssue,
			ResolutionInfo info) {
			ASTNode replacementAST = info.getReplacementAST().orNull();
			String replacementText = info.getReplacementText().orNull();
			String description = info.getDescriptionOrNull();
			Preconditions.checkArgument(
				replacementAST != null || replacementText != null,
				"The resolution must specify as replacement either an AST or constant text");
			Resolution resolution;
			if (replacementAST != null) {
				resolution =
					new ASTResolution(
						conversionContext,
						resolvedIssue,
						replacementAST,
						description);
			}
			else {
				resolution =
					new TextResolution(
						conversionContext,
						resolvedIssue,
						replacementText,
						description);
			}
			return resolution;
		}

	}

	private static final ResolutionCreator STANDALONE_TAG_RESOLUTION_CREATOR =
		new TagResolutionCreator(TagMode.STANDALONE);

	private static final ResolutionCreator OPRN_TAG_RESOLUTION_CREATOR =
		new TagResolutionCreator(TagMode.OPEN);

	private static final ResolutionCreator CLOSE_TAG_RESOLUTION_CREATOR =
		new TagResolutionCreator(TagMode.CLOSE);

	/**
	 * Each instance is fixed to one TagMode, which it passes to every TagResolution it creates, so
	 * the resolution knows which part of the tag occurrence it targets.
	 */
	private static class TagResolutionCreator
		implements
		ResolutionCreator {

		private final TagMode tagMode;

		TagResolutionCreator(TagMode tagMode) {
			this.tagMode = tagMode;
		}

		@Override
		public Resolution createResolution(
			ConversionContext conversionContext,
			IssueImpl resolvedIssue,
			ResolutionInfo info) {
			Tag replacementTag = info.getReplacementTag().orNull();
			String replacementText = info.getReplacementText().orNull();
			String description = info.getDescriptionOrNull();
			Preconditions.checkArgument(
				replacementTag != null || replacementText != null,
				"The resolution must specify as replacement either a tag or constant text");
			Resolution resolution;
			if (replacementTag != null) {
				// The handler is looked up among the converted handlers by the replacement tag's
				// prefix and name, not by the resolved tag's.
				TagHandler tagHandler =
					conversionContext.getConvertedTagHandler(
						replacementTag.getPrefix(),
						replacementTag.getName());
				resolution =
					new TagResolution(
						conversionContext,
						resolvedIssue,
						replacementTag,
						tagMode,
						tagHandler,
						description);
			}
			else {
				resolution =
					new TextResolution(
						conversionContext,
						resolvedIssue,
						replacementText,
						description);
			}
			return resolution;
		}

	}

}
