/*
 * A map of values that puts itself into the session context when it is constructed. Two flags say
 * how long it should count. isValid ties a page-duration bean to the first page it is checked on.
 */
package com.cyderex.rtx.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * Values a unit keeps in the session context under a key for a short while: for the next
 * request only ("request duration", moved into the page context when the page is computed),
 * or while the same page is shown ("page duration"). Without either, it stays.
 */
public class SessionBean extends HashMap {

	private static final long serialVersionUID = 1L;

	private boolean pageDuration;

	private boolean requestDuration;

	/**
	 * The page the bean is tied to; it is set on the first isValid call of a page-duration bean.
	 */
	private String pageId;

	/** Creates the bean and puts it into the session context under the key. */
	public SessionBean(String key, Map sessionContext) {
		// Any value already stored under the key is replaced by this bean.
		sessionContext.put(key, this);
	}

	public void setPageDuration(boolean pageDuration) {
		this.pageDuration = pageDuration;
	}

	public void setRequestDuration(boolean requestDuration) {
		this.requestDuration = requestDuration;
	}

	public boolean isRequestDuration() {
		return requestDuration;
	}

	/**
	 * Whether the bean still holds for the page shown: a page-duration bean holds for the
	 * first page it is checked on only.
	 */
	public boolean isValid(String currentPageId) {
		if (!pageDuration) {
			return true;
		}
		// The first call records the page, and later calls compare against it.
		if (pageId == null) {
			pageId = currentPageId;
		}
		// Example: a bean first checked on page "p1" is valid for "p1" and not for "p2". If the
		// first page is null, pageId stays null, so the next check with a non-null page ties the
		// bean to that page.
		return pageId == null ? currentPageId == null : pageId.equals(currentPageId);
	}
}
