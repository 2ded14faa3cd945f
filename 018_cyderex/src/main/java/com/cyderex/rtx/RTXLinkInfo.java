/*
 * Describes a link to the runtime: its source and target ids, flags on how the target is reached,
 * and the parameter maps and keywords computed from a page context or a submitted form.
 * positionIndices pick rows when the source shows several.
 */
package com.cyderex.rtx;

import java.util.Map;
import java.util.Set;

/**
 * What the runtime knows of a link: its ends and the parameters it carries.
 */
public interface RTXLinkInfo {

	String getSourceId();

	String getSourcePage();

	String getTargetId();

	boolean isTargetAccessible();

	boolean isSecure();

	boolean isLandmarkLink();

	boolean isLinkIdRequiredByTarget();

	boolean isStartPageIdRequiredByTarget();

	boolean createNewMultiSession();

	/** The parameters of the target computed from the page (positions: indices of the rows). */
	Map computeLinkParameters(Map pageContext, Map sessionContext, String[] positionIndices) throws RTXException;

	/** The parameters of the target computed from the fields of a submitted form. */
	Map computeFormParameters(Map formProperties) throws RTXException;

	Set getChangedAlternativeIds(Map pageContext) throws RTXException;

	String[] getNavigationKeywords();

	String[] getDataKeywords(Map pageContext, String[] positionIndices) throws RTXException;
}
