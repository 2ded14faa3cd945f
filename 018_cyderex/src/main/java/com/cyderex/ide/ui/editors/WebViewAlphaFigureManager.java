/*
 * Decides which connection figures stay visible in the web-view graph editor when connection
 * filtering is on. When the selection changes, addConnectionsToRefreshByCurrentSelection walks
 * each selected non-link element and everything nested in it, collects the links entering and
 * leaving them, and records their ids in the incoming and outgoing sets.
 * computeConnectionMustBeHidden then checks each connection against those sets and the current
 * filter flags. Both sets are shared state, exposed through getConnectionIdsSets and emptied in
 * doDispose.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IOperationGroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class WebViewAlphaFigureManager extends
		AbstractWebMLAlphaFigureManager {

	public static final String KEY = "WEBVIEW";

	/**
	 * All four filter bits are set by OR-ing their masks: filtering is active, incoming and
	 * outgoing links are shown, and transport links are hidden.
	 */
	public static final int DEFAULT_FILTER_VALUE = AlphaConnectionFilterManager.Filter.ACTIVE_FILTER.mask
			| AlphaConnectionFilterManager.Filter.SHOW_INCOMING.mask
			| AlphaConnectionFilterManager.Filter.SHOW_OUTGOING.mask
			| AlphaConnectionFilterManager.Filter.HIDE_TRANSPORT.mask;

	/**
	 * Ids of links that enter a selected element or anything nested in it; only
	 * addConnectionsToRefreshByCurrentSelection adds to it here, and computeConnectionMustBeHidden
	 * reads it.
	 */
	private final Collection<String> incomingConnectionIds = new HashSet<String>();

	private final Collection<String> outgoingConnectionIds = new HashSet<String>();

	public WebViewAlphaFigureManager(MFGraphEditor graphEditor) {
		super(graphEditor, KEY);
	}

	protected void doDispose() {
		// Each clear has its own guard, so a failure on one set is logged and the other set is
		// still cleared before the base disposal runs.
		try {
			incomingConnectionIds.clear();
		} catch (Throwable exception) {
			logException(exception);
		}
		try {
			outgoingConnectionIds.clear();
		} catch (Throwable exception) {
			logException(exception);
		}
		super.doDispose();
	}

	protected Set<Collection<String>> getConnectionIdsSets() {
		// Returns the live field collections rather than copies, so whatever the caller does to
		// them changes the filter state.
		Set<Collection<String>> set = new HashSet<Collection<String>>();
		set.add(incomingConnectionIds);
		set.add(outgoingConnectionIds);
		return set;
	}

	protected void addConnectionsToRefreshByCurrentSelection(
			List<IMFElement> selectedElements, Set<IMFElement> elementsToRefresh) {
		// Hash sets drop links that are reached more than once, for example through both a page
		// and a unit nested in it.
		Collection<IMFElement> incomingConnections = new HashSet<IMFElement>();
		Collection<IMFElement> outgoingConnections = new HashSet<IMFElement>();
		IMFElement selectedElement;
		for (Iterator<IMFElement> iternSelected = selectedElements.iterator(); iternSelected
				.hasNext();) {
			selectedElement = iternSelected.next();
			fillConnections(selectedElement, incomingConnections,
					outgoingConnections);
		}
		// Links whose computed id is blank are still refreshed below but never recorded, so under
		// an active filter they never match either set.
		String id;
		for (Iterator<IMFElement> iternIncoming = incomingConnections
				.iterator(); iternIncoming.hasNext();) {
			selectedElement = iternIncoming.next();
			id = computeElementId(selectedElement);
			if (!StringUtils.isBlank(id)) {
				incomingConnectionIds.add(id);
			}
		}
		for (Iterator<IMFElement> iternOutgoing = outgoingConnections
				.iterator(); iternOutgoing.hasNext();) {
			selectedElement = iternOutgoing.next();
			id = computeElementId(selectedElement);
			if (!StringUtils.isBlank(id)) {
				outgoingConnectionIds.add(id);
			}
		}
		elementsToRefresh.addAll(incomingConnections);
		elementsToRefresh.addAll(outgoingConnections);

	}

	/**
	 * Ignores null elements, elements with a blank id, and links themselves; selecting only a link
	 * therefore contributes no connections.
	 */
	private final void fillConnections(IMFElement selectedElement,
			Collection<IMFElement> incomingConnections,
			Collection<IMFElement> outgoingConnections) {
		String elementId = (selectedElement != null) ? getElementId(selectedElement)
				: null;
		if (StringUtils.isBlank(elementId)) {
			return;
		}
		if (isConnection(selectedElement)) {
			return;
		}

		fillNavigationElement(selectedElement, incomingConnections,
				outgoingConnections);
	}

	protected final boolean isConnection(IMFElement selectedElement) {
		return selectedElement instanceof IGenericLink;
	}

	static final void fillNavigationElement(IMFElement element,
			Collection<IMFElement> incomingConnections,
			Collection<IMFElement> outgoingConnections) {
		// The element's id is spliced into key lookups for the three kinds of incoming links,
		// while the Link, OKLink and KOLink paths are evaluated against the element itself for
		// outgoing ones.
		String id = element.valueOf("@id");
		incomingConnections.addAll(element.selectElements("key('incomingLinks','"
				+ id + "')"));
		incomingConnections.addAll(element
				.selectElements("key('incomingOKLinks','" + id + "')"));
		incomingConnections.addAll(element
				.selectElements("key('incomingKOLinks','" + id + "')"));
		outgoingConnections.addAll(element.selectElements("Link"));
		outgoingConnections.addAll(element.selectElements("OKLink"));
		outgoingConnections.addAll(element.selectElements("KOLink"));
		// Recursion follows containment, so selecting a container collects the links of everything
		// inside it: pages descend into sub-pages, alternatives and content units, alternatives
		// into pages, operation groups into operation units, and areas into sub-areas, pages,
		// groups and operation units.
		if (element instanceof IGenericPage) {
			IGenericPage page = (IGenericPage) element;
			for (IMFElement child : page.getPageList()) {
				fillNavigationElement(child, incomingConnections,
						outgoingConnections);
			}
			for (IMFElement child : page.getAlternativeList()) {
				fillNavigationElement(child, incomingConnections,
						outgoingConnections);
			}
			for (IMFElement child : page.getContentUnitList()) {
				fillNavigationElement(child, incomingConnections,
						outgoingConnections);
			}
		} else if (element instanceof IAlternative) {
			IAlternative alt = (IAlternative) element;
			for (IMFElement child : alt.getPageList()) {
				fillNavigationElement(child, incomingConnections,
						outgoingConnections);
			}
		} else if (element instanceof IOperationGroup) {
			IOperationGroup group = (IOperationGroup) element;
			for (IMFElement child : group.getOperationUnitList()) {
				fillNavigationElement(child, incomingConnections,
						outgoingConnections);
			}
		} else if (element instanceof IArea) {
			IArea area = (IArea) element;
			for (IMFElement child : area.getAreaList()) {
				fillNavigationElement(child, incomingConnections,
						outgoingConnections);
			}
			for (IMFElement child : area.getPageList()) {
				fillNavigationElement(child, incomingConnections,
						outgoingConnections);
			}
			for (IMFElement child : area.getOperationGroupList()) {
				fillNavigationElement(child, incomingConnections,
						outgoingConnections);
			}
			for (IMFElement child : area.getOperationUnitList()) {
				fillNavigationElement(child, incomingConnections,
						outgoingConnections);
			}
		}
	}

	@Override
	protected boolean computeConnectionMustBeHidden(IMFElement element,
			List<IMFElement> selectedElements) {

		// A transport link is hidden outright unless the selection contains its parent or its
		// target; an exempted link still goes through the active-filter check below.
		if (getFilterManager().isHideTransportFilter()
				&& element instanceof ILink) {
			if ("transport".equals(element.valueOf("@type"))) {
				boolean skip = false;
				if (selectedElements != null && !selectedElements.isEmpty()) {
					ILink connection = (ILink) element;
					if (selectedElements.contains(connection.getParentElement()))
						skip = true;
					else if (selectedElements.contains(connection
							.getTargetElement()))
						skip = true;
				}
				if (!skip)
					return true;
			}
		}
		// With the filter active, a connection stays visible only if it is in a set whose show
		// flag is on; for example, with only incoming shown, a link recorded only as outgoing
		// returns true and is hidden. With the filter inactive, every connection that passed the
		// transport check is shown.
		if (getFilterManager().isActiveFilter()) {
			String id = getElementId(element);
			boolean isIncoming = incomingConnectionIds.contains(id);
			boolean isOutoging = outgoingConnectionIds.contains(id);

			if (getFilterManager().isShowIncomingFilter() && isIncoming) {
				return false;
			}

			if (getFilterManager().isShowOutgoingFilter() && isOutoging) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
}
