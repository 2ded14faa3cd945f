/*
 * Lists the pages a page id-reference attribute may point to. The search starts at the element's
 * module when limitToModule is set, otherwise at its top-level view when limitToSiteView is set,
 * otherwise at the project's whole web model. onlyFirstLevel keeps only Page children directly
 * under that start instead of every Page below it.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public final class PagePropertyItem extends WebMLIdRefPropertyItem {
	private final boolean limitToSiteView;
	private final boolean limitToModule;
	private final boolean onlyFirstLevel;

	public PagePropertyItem(final String id, final String labelText, boolean belongingSiteView,
			boolean limitToModule, boolean onlyFirstLevel, int externalEditorsCount, String jumperBtnToolTip, Image jumperBtnImg, Image jumperBtnDisImg) {
		// A count above 1 passes one less, e.g. 3 gives 2, while 0 or 1 gives -1.
		super(id, labelText, "Choose a page:", 
				externalEditorsCount > 1 ? externalEditorsCount - 1 : -1, externalEditorsCount, jumperBtnToolTip, jumperBtnImg, jumperBtnDisImg);
		this.limitToSiteView = belongingSiteView;
		this.limitToModule = limitToModule;
		this.onlyFirstLevel = onlyFirstLevel;
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		// A null element yields an empty list rather than a failure.
		if (elem == null) {
			return Collections.emptyList();		
		}
		IMFElement startingElem = null;
		if (this.limitToModule) {
			startingElem = WebModelHelper.getParentModule(elem);
		} else if (this.limitToSiteView) {
			startingElem = WebModelHelper.getTopLevelWebView(elem);
		} else {
			startingElem = ((IWebMLElement) elem).getWebProject().getWebModel();
		}
		if (this.onlyFirstLevel) {
			return new ArrayList<IMFElement>(startingElem.selectElements("Page"));
		} else {
			return new ArrayList<IMFElement>(startingElem.getElementsByQualifiedName("Page"));
		}
	}

}
