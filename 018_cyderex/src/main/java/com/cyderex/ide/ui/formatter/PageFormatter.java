/*
 * Lays out pages: the page itself when given one, or the top-level and master pages under any
 * element other than a module view. For each page, content units are sorted and each unit's
 * content-to-content intra-page links are passed to the LinkProcessor, which aligns source and
 * target nodes. Links held directly by the page come next, then negative coordinates of the
 * visited units are corrected. Nested pages and alternative pages follow, each as a separate pass
 * with its own visited set.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IModuleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Formatter for pages. During formatting it doesn't care about the possible intra page links
 * between pages. 
 */
class PageFormatter extends AbstractElementFormatter {

	/**
	 * Units with more incoming operation links sort first. On a tie, units with fewer incoming
	 * intra-page links come first, so a unit with 2 operation links precedes one with 1.
	 */
	private static final Comparator<IContentUnit> CONTENT_UNIT_COMPARATOR = new Comparator<IContentUnit>() {
		public int compare(IContentUnit u1, IContentUnit u2) {
			int opLinks1 = getIncomingOperationLinks(u1).size();
			int opLinks2 = getIncomingOperationLinks(u2).size();
			
			if (opLinks1 > opLinks2) {
				return -1;
			} else if (opLinks2 > opLinks1) {
				return 1;
			} else {
				int links1 = getIncomingIntraPageLinks(u1).size();
				int links2 = getIncomingIntraPageLinks(u2).size();
				
				// Both counts are non-negative list sizes, so the subtraction gives the order.
				return links1 - links2;
			}
		}
	};
	
	/**
	 * Transport links sort after other links, so non-transport links are aligned first.
	 */
	private static final Comparator<ILink> LINK_COMPARATOR = new Comparator<ILink>() {
		public int compare(ILink o1, ILink o2) {
			if ("transport".equals(o1.valueOf("@type"))) {
				return 1;
			} 
			
			if ("transport".equals(o2.valueOf("@type"))) {
				return -1;
			}
			
			return 0;
		};
	};
	
	public PageFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
		super(nodeMap, connectionMap);
	}

	@Override
	protected void doLayout(IMFElement element) {
		List<IGenericPage> pages = new ArrayList<IGenericPage>();
		if (element instanceof IGenericPage) {
			pages.add((IGenericPage) element);
		} else if (!(element instanceof IModuleView)) {
			pages.addAll(WebModelHelper.getDescendantTopLevelPages(element));
			pages.addAll(element.selectElements(".//MasterPage"));
		}
		
		Iterator<IGenericPage> iterator = pages.iterator();
		while (iterator.hasNext()) {
			performPageLayout(iterator.next());
		}
	}

	/**
	 * Performs layout for a single page. Also it formats pages placed inside the given one.
	 */
	private void performPageLayout(IGenericPage page) {
		// Sorting first lets the units with the most operation links claim their alignment before
		// the others, because each node axis can change only once.
		List<IContentUnit> contentUnits = page.selectElements("ContentUnits/*");
		Collections.sort(contentUnits, CONTENT_UNIT_COMPARATOR);
		
		// Evaluate layout for content units separately
		Set<IMFElement> visitedElements = new HashSet<IMFElement>();
		Iterator<IContentUnit> iterator = contentUnits.iterator();
		while (iterator.hasNext()) {
			IContentUnit unit = iterator.next();
			// The visited set prevents a unit from being processed twice; performUnitLayout
			// repeats the same check.
			if (visitedElements.contains(unit))
				continue;
			performUnitLayout(unit, visitedElements);
		}
		
		// These are the page's own links, handled after the content units are aligned.
		List<ILink> links = page.selectElements("Link");
		Iterator<ILink> iterator1 = links.iterator();
		while(iterator1.hasNext()) {
		    linkProcessor.updateLinkSourceTargetCoordinates(iterator1.next());
		}
		
		// Correct negative coordinates
        removeNegativeCoordinates(visitedElements);
		
		// Process sub pages
		List<IGenericPage> subPages = page.selectElements("Page|Alternative/Page");
		Iterator<IGenericPage> iterator2 = subPages.iterator();
		while (iterator2.hasNext()) {
			IGenericPage supPage = iterator2.next();
			// Recursion handles sub-pages after the parent's links, in their own pass.
			performPageLayout(supPage);
		}
	}

	/**
	 * Applies layout to content elements.
	 */
	private void performUnitLayout(IContentUnit unit, Set<IMFElement> visitedElements) {
		if (visitedElements.contains(unit)) {
			return;
		}
		
		visitedElements.add(unit);
		
		// search for links
		List<ILink> links = unit.selectElements("Link");
		// Sorting the unit's outgoing links puts transport links last before alignment.
		Collections.sort(links, LINK_COMPARATOR);
		
		Iterator<ILink> iterator = links.iterator();
		while(iterator.hasNext()) {
			ILink link = iterator.next();
			// Links that leave the unit's ContentUnits collection or point at non-content elements
			// are skipped.
			if (!isContentToContentIntraPageLink(link)) {
				continue;
			}
			linkProcessor.updateLinkSourceTargetCoordinates(link);
		}
	}

	/**
	 * Returns all incoming intra page links for the given <code>IContentUnit</code> object.
	 */
	private static List<ILink> getIncomingIntraPageLinks(IContentUnit unit) {
		List<ILink> links = unit.getIncomingLinkList();
		
		Iterator<ILink> iterator = links.iterator();
		while (iterator.hasNext()) {
			ILink link = iterator.next();
			// Only links between content units in the same ContentUnits collection are kept for
			// the count.
			if (!isContentToContentIntraPageLink(link)) {
				iterator.remove();
			}
		}
		
		return links;
	}

	/**
	 * Returns <code>true</code> if the given link actually is an intra page link,
	 * false - otherwise.
	 */
	private static boolean isContentToContentIntraPageLink(ILink link) {
		// Check that source/target of the link are located in ContentUnits collection
		if (!(link.getParentElement() instanceof IContentUnit) 
				|| !(link.getTargetElement() instanceof IContentUnit)) {
			return false;
		}
		
		// The link's own ancestor is used for the source, since the link sits inside its source
		// unit.
		IMFElement sourceContentUnits = link.selectSingleElement("ancestor::ContentUnits");	
		IMFElement targetContentUnits = link.getTargetElement().selectSingleElement("ancestor::ContentUnits");	
				
		// The collections are compared by identity, so units in different pages or sub-pages do
		// not match.
		if (sourceContentUnits == targetContentUnits) {
			return true;
		} 
		
		return false;
	}
}
