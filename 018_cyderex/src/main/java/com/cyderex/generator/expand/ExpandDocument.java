/*
 * Document view used by the expansion code: it tracks the expanded and pointer-following flags,
 * replacement updates and the current context, and exposes the factory and context provider it
 * uses.
 */
package com.cyderex.generator.expand;

import org.dom4j.Document;
import org.dom4j.DocumentException;

public interface ExpandDocument extends Document {
	boolean isExpanded();
	void setExpanded(boolean expanded);
	boolean isFollowingPointers();
	void setFollowingPointers(boolean followingPointers);
	boolean updateReplacements() throws DocumentException;
	ProxyRetriever getProxyRetriever();
	ExpandDocumentFactory getDocumentFactory();
	ContextProvider getContextProvider();
	void setCurrentContext(Context context);
	Context getCurrentContext();
	String inspect();
}
