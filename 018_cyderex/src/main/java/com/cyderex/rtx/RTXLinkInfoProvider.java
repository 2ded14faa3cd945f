/*
 * Service that gives link information itself, either for a page service and module context or from
 * the context of the page being shown.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.core.ModuleContext;

import java.util.Map;

/**
 * A service that gives the link information itself (depending on the page and module).
 */
public interface RTXLinkInfoProvider {

	RTXLinkInfo getLinkInfo(RTXPageService pageService, ModuleContext moduleContext) throws RTXException;

	/** The link information as seen from the page being shown. */
	RTXLinkInfo getLinkInfo(Map pageContext) throws RTXException;
}
