/*
 * Base edit part for items in the grid view. It finds each item's children through a GridHelper
 * obtained from the parent chain, and decides whether the item is a ghost, meaning its nearest
 * custom location is inherited. Open requests on ghosts are routed to the master page. It also
 * sets a valid or invalid border and an explanatory tooltip for subclasses, and offers no
 * connection anchors.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.grid.GridCustomLocation;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.actions.GotoMasterPageAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public abstract class GridItemEditPart extends AbstractGraphicalEditPart implements NodeEditPart {

	/**
	 * When false, performRequest ignores every request.
	 */
	private boolean enableDoubleClickHandler;

	public GridItemEditPart(boolean enableDoubleClickHandler) {
		this.enableDoubleClickHandler = enableDoubleClickHandler;
	}

	/**
	 * Run the master page (for ghost elements)
	 */
	public final void performRequest(Request request) {
		if(! enableDoubleClickHandler)
			return ;
		// Only open requests on ghost items act; the same request on an element owned by the page
		// does nothing here.
		if (request.getType() == "open") {
			boolean ghostFlag = (getModel() instanceof IWebMLElement) && !belongToPage();
			if (ghostFlag) {
				goToMasterPage((IWebMLElement)getModel());
			}
		}
	}

	/**
	 * Returns true unless the model sits under a custom location whose grid item is inherited. Any
	 * non-element model, missing location or missing grid item counts as belonging. The part must
	 * be attached to a viewer, since this reads the viewer's contents.
	 */
	protected final boolean belongToPage() {
		Object obj = getModel();
		Object rootObj = getViewer().getContents().getModel();
		if (obj instanceof IWebMLElement && rootObj instanceof IWebMLElement) {
			ICustomLocation loc = getOwnerCustomLocation((IMFElement)obj);
			if( loc == null ) {
				return true;
			}
			GridCustomLocation gridLoc = (GridCustomLocation) getGridHelper().getGridItem(loc);
			if( gridLoc == null ) {
				return true;
			}
			return ! gridLoc.isInherited();
		} else {
			return true;
		}
	}

	/**
	 * Climbs parent elements until it reaches an ICustomLocation. It returns null on reaching a
	 * page, area, site view, module view or web model, and at the top of the chain.
	 */
	private final ICustomLocation getOwnerCustomLocation(IMFElement elem) {
		if (elem == null) {
			return null;
		}
		if (elem instanceof ICustomLocation) {
			return (ICustomLocation) elem;
		}
		if (elem instanceof IAbstractPage || elem instanceof IArea || elem instanceof ISiteView || elem instanceof IModuleView
				|| elem instanceof IWebModel) {
			return null;
		}
		return getOwnerCustomLocation(elem.getParentElement());
	}

	private static final void goToMasterPage(IWebMLElement elem) {
		// The action targets whichever workbench part is active when the request arrives.
		GotoMasterPageAction action = new GotoMasterPageAction(Workbenches.getActiveWindow().getActivePage().getActivePart(), elem);
		action.run();
	}

	protected List<IWebMLElement> getModelChildren() {
		return getGridHelper().getChildren((IWebMLElement)getModel());
	}

	/**
	 * Each part asks its parent; if the parent is not a GridItemEditPart, the result is null
	 * unless a subclass overrides this.
	 */
	public GridHelper getGridHelper() {
		if (getParent() instanceof GridItemEditPart)
			return ((GridItemEditPart) getParent()).getGridHelper();
		return null;
	}

	/**
	 * All four anchor methods return null, so these parts offer no connection endpoints.
	 */
	public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
		return null;
	}

	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		return null;
	}

	public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
		return null;
	}

	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return null;
	}

	/**
	 * validHierarchy.first says whether the placement is valid. When it is not, second names the
	 * required ancestor, and the tooltip text is picked from it: top-level page, master page, or
	 * that element's label.
	 */
	protected void update(IFigure figure, Pair<Boolean, IMFElement> validHierarchy, Border validBorder, Border invalidBorder) {
		if (validHierarchy.first) {
			figure.setBorder(validBorder);
		} else {
			figure.setBorder(invalidBorder);
			String toolTipText = null;
			if (validHierarchy.second instanceof IPage && ((IPage) validHierarchy.second).isTopLevelPage())
				toolTipText = "Wrongly positioned: requires the top-level page as ancestor";
			else if (validHierarchy.second instanceof IMasterPage)
				toolTipText = "Wrongly positioned: requires the master page as ancestor";
			else
				toolTipText = "Wrongly positioned: requires '" + WebMLElementLabelProvider.INSTANCE.getText(validHierarchy.second)
						+ "' as ancestor";
			IFigure invalidToolTip = new Label(toolTipText);
			// A 2-pixel margin keeps the tooltip text off the tooltip's edge.
			invalidToolTip.setBorder(BorderProvider.getMarginBorder(2));
			figure.setToolTip(invalidToolTip);
		}
	}
}
