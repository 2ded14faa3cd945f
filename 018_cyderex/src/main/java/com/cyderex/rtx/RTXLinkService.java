/*
 * Link contract that returns its link information, either without a context or for a page or
 * operation context.
 */
package com.cyderex.rtx;

/**
 * A link of the model.
 */
public interface RTXLinkService extends RTXService {

	RTXLinkInfo getLinkInfo() throws RTXException;

	/** The link information as seen from the page or operation of the context. */
	RTXLinkInfo getLinkInfo(java.util.Map context) throws RTXException;
}
