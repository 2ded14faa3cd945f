/*
 * Adds to a content unit a method that builds its bean from the page and session contexts.
 */
package com.cyderex.rtx;

import java.util.Map;

/**
 * A content unit whose bean is kept in the page context under "_" plus its id once built.
 */
public interface RTXCachedContentUnitService extends RTXContentUnitService {

	Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException;
}
