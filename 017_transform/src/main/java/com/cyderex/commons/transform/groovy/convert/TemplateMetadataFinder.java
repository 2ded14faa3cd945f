package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.TagAttribute;

/**
 * Stores some template object metadata in AST nodes metadata.
 */
final class TemplateMetadataFinder extends AbstractTemplateIssueFinder {
	
	/**
	 * The attribute name is stored on the value's node, so later passes over that expression can
	 * tell which attribute it came from. Returning true keeps traversal going into the value.
	 */
	@Override
	public boolean visit(TagAttribute attr, FinderContext context) {
		attr.getValue().putNodeMetaData(ASTMetaData.TAG_ATTRIBUTE_NAME, attr.getName());
		return true;
	}


}
