package com.cyderex.commons.dom4j.transform;

import org.dom4j.Comment;

/**
 * A {@link Comment} that intercepts all updates and replays them through a
 * {@link ChangeManager}.
 */
final class ManagedComment
		extends ManagedCharacterData<Comment>
		implements Comment {
	/**
	 * Initializes the managed comment with the given comment
	 * and change manager.
	 */
	ManagedComment(final Comment comment, final ChangeManager manager) {
		// Adds no behaviour of its own. Text updates come from ManagedCharacterData.
		super(comment, manager);
	}
}
