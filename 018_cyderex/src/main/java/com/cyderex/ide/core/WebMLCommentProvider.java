/*
 * One shared comment provider for the web model. Graphical and documentation comments live in the
 * same Comment child, so both XPath queries return that path whatever the root element is.
 * Creating either kind of comment yields the same NewCommentNode, which adds an IComment under
 * that path.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.ide.model.IComment;

/**
 * Comments of the web project model: every element keeps its comment in a Comment child, which
 * the diagrams show and the documentation reads.
 */
public enum WebMLCommentProvider implements IMFCommentProvider {

	INSTANCE;

	private static final String COMMENT_XPATH = "Comment";

	/**
	 * Graphical comments are recognised by type alone, not by where they sit under the Comment
	 * path.
	 */
	public boolean isGraphicalCommentElement(IMFElement descendant) {
		return descendant instanceof IComment;
	}

	public String getDocumentationCommentXPath(IMFRootElement rootElement) {
		return COMMENT_XPATH;
	}

	public String getGraphicalCommentXPath(IMFRootElement rootElement) {
		return COMMENT_XPATH;
	}

	public NewCommentNode createNewGraphicalComment(IMFElement ae) {
		return new NewCommentNode(ae, COMMENT_XPATH, null, IComment.class);
	}

	public NewCommentNode createNewGraphicalComment(IMFElement ae, IMFRootElement rootElement) {
		// The root element plays no part here, because the comment path is the same in every
		// model.
		return createNewGraphicalComment(ae);
	}

	public NewCommentNode createNewDocumentationComment(IMFElement ae) {
		return createNewGraphicalComment(ae);
	}
}
