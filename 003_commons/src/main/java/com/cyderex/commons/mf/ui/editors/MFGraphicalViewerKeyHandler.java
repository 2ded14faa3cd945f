/*
 * Makes the arrow keys, pressed with no modifier, move the selected diagram figures by one grid
 * step, and leaves every other key to the default GEF keyboard navigation. keyPressed turns an
 * arrow into a compass direction and calls moveSelectedFiguresTo. That method takes the edit
 * domain from the first selected part and runs, on its command stack, the compound command built
 * by getCommand. getCommand groups the selected gridable parts by parent and asks each parent for
 * a move-children command. The step is the grid spacing read once at construction, scaled by the
 * viewer's current zoom.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.ui.tools.DragEditPartsTracker2;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.ToolUtilities;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public class MFGraphicalViewerKeyHandler extends GraphicalViewerKeyHandler {
	/**
	 * Grid spacing in unzoomed units, read from the viewer once in the constructor and fixed for
	 * the handler's lifetime.
	 */
	private final int gridSpacing;

	public MFGraphicalViewerKeyHandler(GraphicalViewer viewer) {
		super(viewer);

		gridSpacing = IGridableFigure.Helper.getGridSpacing(viewer);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		try {
			// With any modifier held, or for any non-arrow key, the switch is skipped and only the
			// superclass handles the key.
			if ((event.stateMask & SWT.MODIFIER_MASK) == 0)
				switch (event.keyCode) {
				case SWT.ARROW_RIGHT:
					// SWT.MIRRORED controls swap EAST and WEST, so the key maps to the opposite
					// model direction there; the same swap is done for the left arrow below.
					if (moveSelectedFiguresTo((getViewer().getControl().getStyle() & SWT.MIRRORED) != 0 ? PositionConstants.WEST
							: PositionConstants.EAST))
						return true;
					// A move that produced no executable command falls through, so the arrow still
					// does the default selection navigation.
					break;
				case SWT.ARROW_UP:
					if (moveSelectedFiguresTo(PositionConstants.NORTH))
						return true;
					break;
				case SWT.ARROW_DOWN:
					if (moveSelectedFiguresTo(PositionConstants.SOUTH))
						return true;
					break;

				case SWT.ARROW_LEFT:
					if (moveSelectedFiguresTo((getViewer().getControl().getStyle() & SWT.MIRRORED) != 0 ? PositionConstants.EAST
							: PositionConstants.WEST))
						return true;
					break;
				}
		} catch (Throwable exception) {

			// Any error while moving is logged, and the key is then still passed to the superclass
			// below.
			Logs.logError(
					exception,
					exception.getLocalizedMessage(),
					MFUIPlugin.getDefault().getBundle());
		}
		return super.keyPressed(event);
	}

	/**
	 * Returns true only when a command was executed on the first selected element's command stack;
	 * false means the key was not consumed.
	 */
	private boolean moveSelectedFiguresTo(int direction) {
		final List selectedEditParts = getViewer().getSelectedEditParts();
		if (selectedEditParts.isEmpty())
			return false;

		// Only the first selected part is checked: if it is not graphical or its model is not an
		// IMFElement, nothing moves, even when other selected parts would qualify.
		final Object firstSelectedElement = selectedEditParts.iterator().next();
		if (!(firstSelectedElement instanceof GraphicalEditPart))
			return false;

		GraphicalEditPart graphicalEditPart = (GraphicalEditPart) firstSelectedElement;

		final Object model = graphicalEditPart.getModel();
		if (!(model instanceof IMFElement))
			return false;

		final IMFElement element = (IMFElement) model;
		// Only the first part is passed, but getCommand reads the viewer's whole selection through
		// it.
		final Command cmd = getCommand(
				direction,
				graphicalEditPart,
				gridSpacing);

		// A CompoundCommand with no children reports canExecute as false, so a selection with no
		// gridable figures falls back to default handling.
		if (cmd != null && cmd.canExecute()) {
			MFUIPlugin.getDefault().getEditDomain(element).getCommandStack()
					.execute(cmd);
			return true;
		}
		return false;
	}

	/**
	 * Builds one REQ_MOVE_CHILDREN request per parent of the selected gridable parts. Example:
	 * spacing 10, zoom 1.5, NORTH gives inc false, step -10 and delta (0, -15).
	 */
	protected static Command getCommand(int direction, GraphicalEditPart editPart, int gridSpacing) {
		final GraphicalViewer viewer = (GraphicalViewer)editPart.getViewer();
		// The zoom is read from the viewer property keyed by ZoomManager's class-name string.
		final ZoomManager zoomManager = (ZoomManager)viewer.getProperty(ZoomManager.class.toString());
		
		// This request only carries the move delta and is used to filter the selection; it is
		// never sent to a part.
		ChangeBoundsRequest request = new ChangeBoundsRequest(RequestConstants.REQ_MOVE);
		PrecisionPoint delta = new PrecisionPoint();
		
		
		// SOUTH and EAST are the directions of growing coordinates, so their step is positive and
		// NORTH and WEST get a negative one.
		boolean inc = (direction & (PositionConstants.SOUTH | PositionConstants.EAST)) != 0;
		int deltaGridSpacing = inc ? gridSpacing : -gridSpacing;
		// The move delta is in zoomed viewer pixels, so the grid spacing is scaled: spacing 10 at
		// zoom 0.5 gives 5.0.
		double deltaValue = deltaGridSpacing * 
				zoomManager.getZoom();
		// Vertical directions are tested first; a value matching none of the four directions
		// leaves the delta at zero.
		if ((direction & (PositionConstants.NORTH | PositionConstants.SOUTH)) != 0)
			delta.preciseY += deltaValue;
		else if ((direction & (PositionConstants.WEST | PositionConstants.EAST)) != 0)
			delta.preciseX += deltaValue;
		
		// Brings the integer x and y in line with the precise values, since consumers may read
		// either.
		delta.updateInts();
		request.setMoveDelta(delta);
		
		// Parts whose ancestor is also selected are dropped so a nested part is not moved twice,
		// then parts that do not understand a plain move are removed.
		List<EditPart> list = ToolUtilities.getSelectionWithoutDependants(viewer);
		ToolUtilities.filterEditPartsUnderstanding(list, request);
		Set<EditPart> selectedParts = Sets.newHashSet(list);
		
		if ("".equals("x"))
			System.out.println("See "+DragEditPartsTracker2.class);
		
		// Used as a grouping map: getUnchecked creates an empty list the first time a parent is
		// seen, so the children end up grouped by parent.
		LoadingCache<EditPart, List<EditPart>> parentPartsCache = 
				CacheBuilder.newBuilder().build(new CacheLoader<EditPart, List<EditPart>>(){
			@Override
			public List<EditPart> load(EditPart parentPart) throws Exception {
				return Lists.newArrayList();
			}
			
		});
		
		for (EditPart editPartOfSelectedObject : selectedParts) {
			if (!(editPartOfSelectedObject instanceof GraphicalEditPart))
				continue;
			IFigure figure = ((GraphicalEditPart)editPartOfSelectedObject).getFigure();
			// Only parts whose figure is an IGridableFigure are moved; other selected parts are
			// ignored.
			if (figure instanceof IGridableFigure) {
				EditPart parentPart = editPartOfSelectedObject.getParent();
				parentPartsCache.getUnchecked(parentPart).add(editPartOfSelectedObject);
			}
		}
		CompoundCommand command = new CompoundCommand();
		for (Map.Entry<EditPart, List<EditPart>> entry : parentPartsCache.asMap().entrySet()) {
			
			ChangeBoundsRequest req = new ChangeBoundsRequest(RequestConstants.REQ_MOVE_CHILDREN);
			@SuppressWarnings("unchecked")
			Map<Object,Object> extendedData = req.getExtendedData();
			// The part passed in is attached to each request under the "targetEditPart" key.
			extendedData.put("targetEditPart", editPart);
			EditPart parentPart = entry.getKey();
			List<?> childParts = entry.getValue();
			req.setEditParts(childParts);
			// Size delta and location are copied from the first request, where only the move delta
			// was set.
			req.setMoveDelta(request.getMoveDelta());
			req.setSizeDelta(request.getSizeDelta());
			req.setLocation(request.getLocation());
			// A parent returning null adds nothing, since CompoundCommand ignores null entries.
			command.add(parentPart.getCommand(req));
		}
		return command;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void navigateTo(EditPart part, KeyEvent event) {
		if (part == null)
			return;
		if ((event.stateMask & SWT.MOD2) != 0) {
			getViewer().appendSelection(part);
			getViewer().setFocus(part);
		} else if ((event.stateMask & SWT.MOD1) == 0)
			getViewer().select(part);
		getViewer().reveal(part);
	}

}
