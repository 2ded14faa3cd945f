/*
 * An Item that points to a link supplied by the caller instead of a model element; internal links
 * are written as anchorRefTemp and external ones as externalLink.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class CustomLinkItem extends Item {

	public static enum LinkType {
		INTERNAL, EXTERNAL;
	}
	
	private final LinkType type;
	private final String customLink;
	
	CustomLinkItem(String label, String customLink, LinkType type, IModelDocContext modelDocContext) {
		super(label, null, null, false, null, null, null, modelDocContext);
		this.customLink = StringUtils.defaultString(customLink);
		this.type = type;
	}

	@Override
	protected final String computeAnchorRefTemp() {
		// The superclass is asked only for a blank link whose type is not EXTERNAL. Since the
		// constructor passes no element to reference, that call returns null and no link attribute
		// is written.
		if (!StringUtils.isBlank(customLink) || type == LinkType.EXTERNAL) {
			return customLink;
		}
		return super.computeAnchorRefTemp();
	}
	
	@Override
	protected boolean fillWithAnchorRef(Element itemElement) {
		String anchorRefTemp = computeAnchorRefTemp();
		if (anchorRefTemp != null) {
			if (type == LinkType.INTERNAL) {
				itemElement.addAttribute("anchorRefTemp", anchorRefTemp);
			} else if (type == LinkType.EXTERNAL) {
				itemElement.addAttribute("externalLink", anchorRefTemp);
			} else {
				return false;
			}
			return true;
		}	
		return false;
	}
}
