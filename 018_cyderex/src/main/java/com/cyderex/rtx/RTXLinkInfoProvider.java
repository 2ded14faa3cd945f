package com.cyderex.rtx;

import com.cyderex.rtx.core.ModuleContext;

/**
 * A service that gives the link information itself (depending on the page and module).
 */
public interface RTXLinkInfoProvider {

	RTXLinkInfo getLinkInfo(RTXPageService pageService, ModuleContext moduleContext) throws RTXException;
}
