/*
 * Declares the service that renders one page. computePage fills the page context map. The link and
 * condition methods take that same page context, together with the session context, so they read
 * what the page computed.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.core.ModuleContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A page of a site view: it computes its units, knows its master page, its form units, its
 * links and conditions.
 */
public interface RTXPageService extends RTXService {

	/** Computes the units of the page into the page context. */
	void computePage(Map pageContext, Map sessionContext) throws RTXException;

	/** The master page the page is shown in (in the module context), null if none. */
	RTXPageService getMasterPageService(ModuleContext moduleContext) throws RTXException;

	boolean isMasterPageService();

	/** The form units of the page ({@link RTXFormUnitService}). */
	List getFormBasedUnits() throws RTXException;

	/**
	 * Builds the information for one link from the page and session contexts.
	 */
	RTXLinkInfo computeLinkInfo(String linkId, Map pageContext, Map sessionContext) throws RTXException;

	/**
	 * Evaluates the condition with this id against the given subject in the current contexts.
	 */
	boolean evaluateCondition(String conditionId, Object subject, Map pageContext, Map sessionContext)
			throws RTXException;

	Set getAlternativeIds();

	boolean isLocalized();

	boolean isProtected();

	boolean isSecure();
}
