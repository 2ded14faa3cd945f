package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Tag;

import org.codehaus.groovy.ast.ASTNode;

/**
 * Receives issues reported by finders. The tag variants place the issue on the tag template marker
 * comment around the tag rather than on its Groovy code. They throw if a resolution does not fit
 * the tag's form, and when they throw, nothing is recorded. In the four-argument variant only the
 * infos matching the tag's actual form are used.
 */
public interface FinderContext {

	/**
	 * Adds an {@link Issue issue} having the specified information and location.
	 * The location is inferred from the specified Groovy Abstract Syntax Tree.
	 *
	 * @param ast the Abstract Syntax Tree in which the issue occurs
	 * @param info a structure containing the diagnosis and the solutions
	 */
	void addIssue(ASTNode ast, IssueInfo info);

	/**
	 * Adds an {@link Issue issue} having the specified information and location;
	 * the location is inferred from the specified {@link Tag tag}.
	 *
	 * @param tag a tag that identifies the template location of the issue
	 * @param info a structure containing the diagnosis and the solutions
	 * @throws IllegalArgumentException if a resolution replaces the tag with
	 * another having a different body, or if the tag location is not inside
	 * a tag template section
	 */
	void addIssue(Tag tag, IssueInfo info);

	/**
	 * Adds an {@link Issue issue} that has different resolutions
	 * according to the presence of a tag body.
	 *
	 * @param tag a tag that identifies the template location of the issue
	 * @param infoOnStandalone the issue information used when the tag
	 * occurrence is standalone, i.e. it does not have a body
	 * @param infoOnOpen the issue information used for the open part of the
	 * tag occurrence when it has a body
	 * @param infoOnClose the issue information used for the close part of the
	 * tag occurrence when it has a body
	 * @throws IllegalArgumentException if a standalone resolution replaces the
	 * tag with another having a different body, if an open or close resolution
	 * performs a full tag replacement, or if the tag location is not inside
	 * a tag template section
	 */
	void addIssue(
		Tag tag,
		IssueInfo infoOnStandalone,
		IssueInfo infoOnOpen,
		IssueInfo infoOnClose);

}
