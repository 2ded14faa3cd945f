/*
 * Shadows a dom4j Comment, inheriting all text tracking from ShadowCharacterData unchanged.
 */
package com.cyderex.commons.dom4j.transform;

import org.dom4j.Comment;

final class ShadowComment extends ShadowCharacterData<Comment> implements Comment {

	/**
	 * @see AbstractShadowNode
	 */
	ShadowComment(final Comment aComment) {
		super(aComment);
	}

}
