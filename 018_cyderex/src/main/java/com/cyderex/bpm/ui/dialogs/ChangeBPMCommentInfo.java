/*
 * Gives the generic comment-change step the BPM rules for reading the current analyst note and
 * creating a new one, both through BPMCommentProvider.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;

/**
 * A change of the comment (the analyst note) of a BPM element made in an edit dialog.
 */
public class ChangeBPMCommentInfo extends AbstractEditChildrenCommand.ChangeCommentInfo {

	public ChangeBPMCommentInfo(IMFElement element, String newCommentText, IMFRootElement commentRoot) {
		super(element, newCommentText, commentRoot);
	}

	@Override
	protected String computeCurrentCommentValue(IMFElement element, IMFRootElement commentRoot) {
		if (element != null && commentRoot != null) {
			// Wrapping the XPath in string() yields the text of the first matching node, or an
			// empty string when there is no such comment; null is returned only when the element
			// or the root is missing.
			return element.valueOf("string(" + BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(commentRoot) + ")");
		}
		return null;
	}

	@Override
	protected NewCommentNode createCommentNode(IMFElement element, IMFRootElement commentRoot) {
		return BPMCommentProvider.INSTANCE.createNewGraphicalComment(element, commentRoot);
	}
}
