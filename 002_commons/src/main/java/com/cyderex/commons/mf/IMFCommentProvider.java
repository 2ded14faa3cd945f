/*
 * Declares how a model handles comments: which elements are graphical comments, the XPaths of
 * graphical and documentation comments for a root element, and creation of new comment nodes.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.mf.modeldoc.model.Item;

public interface IMFCommentProvider {

	/**
	 * Description comment
	 */
	public final static Item.ItemCommentDataType DESCRIPTION_COMMENT_DATA_TYPE = new Item.ItemCommentDataType(
			"DESCRIPTION_COMMENT_DATA_TYPE",
			"User Documentation",
			"description") {

		// Ignores the root element and always returns the relative XPath Description.
		@Override
		public String getCommentXPath(IMFRootElement annotable) {
			return "Description";
		}
		
	};
	
	boolean isGraphicalCommentElement(IMFElement descendant);
	
	String getDocumentationCommentXPath(IMFRootElement rootElement);
	
	String getGraphicalCommentXPath(IMFRootElement rootElement);
	
	NewCommentNode createNewGraphicalComment(IMFElement ae);
	
	NewCommentNode createNewGraphicalComment(IMFElement ae, IMFRootElement rootElement);
	
	NewCommentNode createNewDocumentationComment(IMFElement ae);

}
