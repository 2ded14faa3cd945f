/*
 * Exposes a model "Comment" element; it adds only its qualified name and public type to the shared
 * base class.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IComment;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IComment}.
 */
public class Comment extends WebMLElement implements IComment {

	/**
	 * Qualified element name this class is bound to.
	 */
	public static final QName QNAME = getQName("Comment");

	private static final Class<IComment> PUBLIC_TYPE = IComment.class;

	public Comment(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IComment> getPublicType() {
		return PUBLIC_TYPE;
	}
}
