package com.cyderex.rtx;

/**
 * A link of the model.
 */
public interface RTXLinkService extends RTXService {

	RTXLinkInfo getLinkInfo() throws RTXException;
}
