/*
 * Adjusts the bendpoints of page links, either a single link or all Link, OKLink and KOLink
 * descendants of the element, skipping module views. A bendpoint is dropped when at most one link
 * joins the two ends in either direction.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IModuleView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class LinkFormatter extends AbstractConnectionFormatter {

	public LinkFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
		super(nodeMap, connectionMap);
	}

	protected void doLayout(IMFElement element) {
		List<IGenericLink> links = new ArrayList<IGenericLink>();

		if (element instanceof IGenericLink) {
			links.add((IGenericLink) element);
		} else if (!(element instanceof IModuleView)) {
			links.addAll(element.selectElements(".//Link|.//OKLink|.//KOLink"));
		}

		for (Iterator<IGenericLink> iterator = links.iterator(); iterator.hasNext();) {
			updateBendpoints(getEdge(iterator.next()));
		}
	}

	/**
	 * For sibling ends, only the links directly under each end are counted. Ends in the same
	 * top-level page, or both outside any page, keep their bendpoint. Otherwise all links under
	 * each end's top-level page are searched, or under the element itself when it has no page.
	 */
	protected boolean isUselessBendpoint(Node source, Node target) {
		int linkCount = 0;
		List<IGenericLink> sourceLinks = new ArrayList<IGenericLink>();
		List<IGenericLink> targetLinks = new ArrayList<IGenericLink>();

		if (source.element.getParentElement().equals(target.element.getParentElement())) {
			sourceLinks.addAll(source.element.selectElements("Link|OKLink|KOLink"));
			targetLinks.addAll(target.element.selectElements("Link|OKLink|KOLink"));
		} else {
			IGenericPage sourcePage = WebModelHelper.getTopLevelGenericPage(source.element);
			IGenericPage targetPage = WebModelHelper.getTopLevelGenericPage(target.element);
			if (sourcePage == targetPage) {
				return false;
			}

			IMFElement sourceElement = sourcePage != null ? sourcePage : source.element;
			IMFElement targetElement = targetPage != null ? targetPage : target.element;

			sourceLinks.addAll(sourceElement.selectElements(".//Link|.//OKLink|.//KOLink"));
			targetLinks.addAll(targetElement.selectElements(".//Link|.//OKLink|.//KOLink"));
		}

		// A link counts when its to attribute names the other end's id, checking links from the
		// source side first and then from the target side.
		for (Iterator iterator = sourceLinks.iterator(); iterator.hasNext();) {
			IGenericLink link = (IGenericLink) iterator.next();
			if (link.valueOf("@to").equals(target.element.valueOf("@id"))) {
				linkCount++;
			}
		}

		for (Iterator iterator = targetLinks.iterator(); iterator.hasNext();) {
			IGenericLink link = (IGenericLink) iterator.next();
			if (link.valueOf("@to").equals(source.element.valueOf("@id"))) {
				linkCount++;
			}
		}

		return linkCount > 1 ? false : true;
	}
}
