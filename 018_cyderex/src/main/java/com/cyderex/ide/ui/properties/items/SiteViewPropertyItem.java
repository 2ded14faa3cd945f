/*
 * Offers the site views allowed by the item's type to the inherited id-ref editing; the filter is
 * static so other code can apply the same rule. Example with views A (protected="true") and B (no
 * protected attribute): "protected" gives [A] and "public" gives [B]. Any other type, "all" or
 * null included, gives [A, B]. Only the exact text "true" makes a view protected.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits an attribute that refers to a site view by id (a unit's SiteViewProperty). The property's
 * type (public, protected or all, as the unit editor offers) narrows the choice: "protected" offers
 * only the protected site views, "public" only the others, "all" every site view of the project. When exactly one site view is
 * available a new element gets it preset (fill).
 */
public class SiteViewPropertyItem extends WebMLIdRefPropertyItem {

	private final String type;

	public SiteViewPropertyItem(String attrName, String labelText, String type,
			int externalEditorsCount) {
		super(attrName, labelText, "Choose a Site View:", false, externalEditorsCount);
		this.type = type;
	}

	/**
	 * The project's site views of the given type, in model order.
	 */
	public static final List<ISiteView> getAvailableSiteViews(IWebProject webProject, String type) {
		List<ISiteView> siteViews = new ArrayList<ISiteView>();
		for (ISiteView siteView : webProject.getSiteViewList()) {
			boolean isProtected = "true".equals(siteView.valueOf("@protected"));
			if ("protected".equals(type) && !isProtected) {
				continue;
			}
			if ("public".equals(type) && isProtected) {
				continue;
			}
			siteViews.add(siteView);
		}
		return siteViews;
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean enableMultiSelection) {
		// The element must be an IWebMLElement; its web project supplies the list.
		return getAvailableSiteViews(((IWebMLElement) elem).getWebProject(), type);
	}
}
