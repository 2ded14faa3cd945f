/*
 * Provides a GEF tool that inserts space along one axis. On a left-button press it selects the
 * selectable, showing edit parts whose absolute bounds start strictly right of the press
 * (horizontal) or below it (vertical) and that the start part's InsertSpaceEditPolicy accepts. It
 * then hands the rest of the gesture to a drag tracker taken from the first selected part with an
 * InsertSpaceRequest. While that tracker is set, key and mouse events are forwarded to it and it
 * owns the cursor. A dotted one-pixel marquee line follows the pointer, clamped to the viewport
 * and to the policy's preferred bounds. Deactivation drops all cached state and restores the
 * selection that was in place before the press.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.InsertSpaceEditPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;

public final class InsertSpaceTool extends AbstractTool {

	/**
	 * Cache of every edit part below the root, filled lazily by getAllChildren() and cleared in
	 * deactivate so a later activation walks the current tree again.
	 */
	private Set<GraphicalEditPart> allChildren = new HashSet<GraphicalEditPart>();
	private InsertSpaceEditPolicy insertSpaceEditPolicy;
	/**
	 * Part under the press point, possibly replaced by the policy's recomputeStartEditPart result;
	 * the policy field is null whenever no usable start part was found.
	 */
	private GraphicalEditPart startEditPart;
	
	private boolean horizontal;
	
	private DragTracker dragTracker;
	/**
	 * Selection saved at the press so that deactivate can put it back.
	 */
	private ISelection oldSelection;

	private Figure marqueeRectangleFigure;

	public InsertSpaceTool(boolean horizontal) {
		
		this.horizontal = horizontal;
		// A horizontal insert uses the west-east resize cursor; a vertical insert uses
		// north-south.
		setDefaultCursor(horizontal ? SharedCursors.SIZEWE : SharedCursors.SIZENS);
	}
	
    protected final String getCommandName() {
        return getClass().getSimpleName();
    }
    
    private final DragTracker getDragTracker() {
        return dragTracker;
    }

    /**
     * Passing the current tracker does nothing, and null only removes it. The old tracker is
     * deactivated before the new one is bound to this domain, activated and given the viewer.
     * refreshCursor runs last and is skipped while a tracker is set.
     */
    private final void setDragTracker(DragTracker newDragTracker) {
        if(newDragTracker == dragTracker)
            return;
        if(dragTracker != null)
            dragTracker.deactivate();
        dragTracker = newDragTracker;
        if(newDragTracker != null) {
            newDragTracker.setEditDomain(getDomain());
            newDragTracker.activate();
            newDragTracker.setViewer(getCurrentViewer());
        }
        refreshCursor();
    }
	
    private boolean isGraphicalViewer() {
        return getCurrentViewer() instanceof GraphicalViewer;
    }

    protected final boolean isViewerImportant(EditPartViewer viewer) {
        return viewer instanceof GraphicalViewer;
    }    

	/**
	 * The tree is walked only while the cache is empty, so later calls in the same activation
	 * reuse it. A viewer with no parts is walked again on every call.
	 */
	private Set<GraphicalEditPart> getAllChildren() {
		
		if(allChildren.isEmpty()) {
			
			getAllChildren(getCurrentViewer().getRootEditPart(), allChildren);
		}
		
		return allChildren;
	}
	
	/**
	 * Depth-first walk that adds every descendant, but not editPart itself, to the given set.
	 * Every child must be a GraphicalEditPart because each one is cast.
	 */
	public static final void getAllChildren(EditPart editPart, Set<GraphicalEditPart> allChildren) {
		
        List children = editPart.getChildren();
        
        for(int i = 0; i < children.size(); i++) {
        	
        	GraphicalEditPart child = (GraphicalEditPart) children.get(i);
        	allChildren.add(child);
        	getAllChildren(child, allChildren);
        }
	}
	
	public void activate() {
		
		MFMultiEditor.setStatusLineMessage("Press ESC to cancel");
		super.activate();
	}
	
	/**
	 * Feedback is erased and the tracker deactivated before the caches are dropped. The saved
	 * selection is restored before super.deactivate, and the terminal state is set last.
	 */
	public void deactivate() {

		MFMultiEditor.setStatusLineMessage("");
		eraseMarqueeFeedback();
		setDragTracker(null);
		allChildren.clear();
		insertSpaceEditPolicy = null;
		startEditPart = null;
		
		if(oldSelection != null) {
			
			EditPartViewer viewer = getCurrentViewer();
			viewer.setSelection(oldSelection);
			oldSelection = null;
		}

		super.deactivate();
		setState(STATE_TERMINAL);
	}

	private void eraseMarqueeFeedback() {
		
		if(marqueeRectangleFigure != null) {
			
			removeFeedback(marqueeRectangleFigure);
			marqueeRectangleFigure = null;
		}
	}

	/**
	 * Builds an outline-only rectangle (dotted, gray) on first use and adds it to the feedback
	 * layer once. Later calls reuse it until eraseMarqueeFeedback removes it.
	 */
	private IFigure getMarqueeFeedbackFigure() {
		
		if(marqueeRectangleFigure == null) {
			
			Shape rectangleFigure = new Shape() {

				protected void outlineShape(Graphics graphics) {

					graphics.drawRectangle(getBounds());
				}

				protected void fillShape(Graphics graphics) {
				}
			};
			rectangleFigure.setLineStyle(Graphics.LINE_DOT);
			rectangleFigure.setForegroundColor(ColorConstants.gray);
			marqueeRectangleFigure = rectangleFigure;
			addFeedback(marqueeRectangleFigure);
		}
		
		return marqueeRectangleFigure;
	}

	/**
	 * Builds the line in absolute coordinates from the viewport bounds, shrunk by 10 on every side
	 * and intersected with the policy's marquee bounds when present. Example: a viewport of
	 * 0,0,500,400 becomes 10,10,480,380; a horizontal insert with the pointer at x=120 gives
	 * 120,10,1,380.
	 */
	private Rectangle getMarqueeSelectionRectangle() {

		MFScrollingGraphicalViewer viewer = (MFScrollingGraphicalViewer)startEditPart.getViewer();

		// getCopy keeps the in-place shrink and the later intersect from changing the viewport's
		// own bounds.
		Rectangle maxBounds =  viewer.getViewport().getBounds().getCopy().shrink(10, 10);
		Rectangle prefBounds = null;
		
		if(insertSpaceEditPolicy != null && startEditPart != null) {
		
			prefBounds = insertSpaceEditPolicy.getMarqueeBounds(startEditPart);
		}
		
		Rectangle bounds = maxBounds;
		
		if(prefBounds != null) {
			
			bounds = bounds.intersect(prefBounds);
		}
		
		Point p = getLocation();
		
		if(horizontal) {
			return new Rectangle(p.x, bounds.y, 1, bounds.height);
		} else {
			return new Rectangle(bounds.x, p.y, bounds.width, 1);
		}

	}

	private void showMarqueeFeedback() {
		
		Rectangle rect = getMarqueeSelectionRectangle();
		if(rect == null)
			return;
		rect = rect.getCopy();
		// Converts the absolute rectangle into the feedback figure's coordinates before it is used
		// as bounds.
		getMarqueeFeedbackFigure().translateToRelative(rect);
		getMarqueeFeedbackFigure().setBounds(rect);
	}
	
	/**
	 * Saves the old selection and selects the computed parts. The first part in insertion order
	 * supplies the drag tracker; an empty result installs no tracker.
	 */
	private void performSelection() {
		
		EditPartViewer viewer = getCurrentViewer();
		oldSelection = viewer.getSelection();
		Collection<GraphicalEditPart> newSelections = new LinkedHashSet<GraphicalEditPart>();
		Collection<GraphicalEditPart> deselections = new HashSet<GraphicalEditPart>();
		calculateNewSelection(newSelections, deselections);
		
		viewer.setSelection(new StructuredSelection(newSelections.toArray()));
		DragTracker dragTracker = null;
		if(!newSelections.isEmpty()) {
            GraphicalEditPart editPart = newSelections.iterator().next();
            if(editPart != null)
                dragTracker = editPart.getDragTracker(new InsertSpaceRequest(horizontal));
        }
        setDragTracker(dragTracker);
	}
	
	private void calculateNewSelection(Collection<GraphicalEditPart> newSelections, Collection<GraphicalEditPart> deselections) {
		
		Set<GraphicalEditPart> allChildren = Collections.unmodifiableSet(getAllChildren());
		Point startLocation = getStartLocation();
		EditPartViewer viewer = getCurrentViewer();
		
		// The part hit at the press point becomes the start part. Nothing is selected when it has
		// no policy or when recomputeStartEditPart returns null.
		startEditPart = (GraphicalEditPart)viewer.findObjectAt(startLocation);
		insertSpaceEditPolicy = (InsertSpaceEditPolicy) startEditPart.getEditPolicy(InsertSpaceEditPolicy.KEY);
		
		if(insertSpaceEditPolicy == null)
			return;
		
		GraphicalEditPart newStartEditPart = insertSpaceEditPolicy.recomputeStartEditPart(startEditPart);
		
		if(newStartEditPart == null) {
			
			insertSpaceEditPolicy = null;
			return;
			
		} else {
			
			startEditPart = newStartEditPart;
		}
		
		for(GraphicalEditPart editPart : allChildren) {
			
			if(!editPart.isSelectable())
				continue;
			
			if(!insertSpaceEditPolicy.isValid(startEditPart, editPart, horizontal))
				continue;
			
			IFigure figure = editPart.getFigure();
			
			// Parts whose figures are not showing are never selected, even when the policy accepts
			// them.
			if(!figure.isShowing()) {
				continue;
			}
			
			Rectangle r = figure.getBounds().getCopy();
			figure.translateToAbsolute(r);
			
			// The comparison is strict. With a press at x=100, a part at x=100 is left alone and a
			// part at x=101 is selected.
			boolean included = horizontal ? r.x > startLocation.x : r.y > startLocation.y;
			
			if(included) {
				
				newSelections.add(editPart);
			}
			
		}
	}

	/**
	 * In a non-graphical viewer the press is consumed and nothing else happens.
	 */
	protected boolean handleButtonDown(int button) {

		if(!isGraphicalViewer()) {

			return true;
		}

		// Any other button sets STATE_INVALID, so the transition below fails and nothing is
		// selected.
		if(button != 1) {
			setState(STATE_INVALID);
			handleInvalidInput();
		}

		// The transition succeeds only from the initial state, so a second press during a drag
		// does not reselect. Old feedback is erased before the selection and redrawn after it, so
		// the line uses the new start part and policy.
		if(stateTransition(STATE_INITIAL, STATE_DRAG_IN_PROGRESS)) {

			eraseMarqueeFeedback();
			performSelection();
			this.showMarqueeFeedback();
		}
		
		return true;
	}

	protected boolean handleButtonUp(int button) {

		stateTransition(STATE_DRAG_IN_PROGRESS, STATE_TERMINAL);
		// handleFinished runs whether or not the transition succeeded, so any release ends the
		// gesture.
		handleFinished();
		return true;
	}

	protected boolean handleDragInProgress() {

		// isInState tests a bit mask, so this matches either drag state.
		if(isInState(STATE_DRAG | STATE_DRAG_IN_PROGRESS)) {
			showMarqueeFeedback();
		}
		
		return true;
	}
	
	/**
	 * Losing focus mid-drag ends the tool. Otherwise false lets the caller treat the event as
	 * unhandled.
	 */
	protected boolean handleFocusLost() {
		
		if(isInState(STATE_DRAG | STATE_DRAG_IN_PROGRESS)) {
			handleFinished();
			return true;
		} else {

			return false;
		}
	}

	protected boolean handleInvalidInput() {

		eraseMarqueeFeedback();
		return true;
	}

	protected boolean handleKeyDown(KeyEvent e) {

		if(super.handleKeyDown(e)) {
			return true;
		}

		// Keys the base tool does not consume go to the viewer's key handler. The result is false
		// when the viewer has none.
		if(getCurrentViewer().getKeyHandler() != null)
            return getCurrentViewer().getKeyHandler().keyPressed(e);
        else
            return false;
	}
	
    /**
     * While a tracker is active, command stack changes are not passed to the base tool and leave
     * this tool running.
     */
    protected boolean handleCommandStackChanged() {
        
		if(getDragTracker() == null) {
            return super.handleCommandStackChanged();
		} else {
			return false;
		}
    }

    public boolean handleNativeDragFinished(DragSourceEvent event) {

		if(getDragTracker() != null)
            getDragTracker().nativeDragFinished(event, getCurrentViewer());
        return true;
    }

    public boolean handleNativeDragStarted(DragSourceEvent event) {

		if(getDragTracker() != null)
            getDragTracker().nativeDragStarted(event, getCurrentViewer());
        return true;
    }

    public void keyDown(KeyEvent evt, EditPartViewer viewer) {

		if (getDragTracker() != null) {

			getDragTracker().keyDown(evt, viewer);
		}
		super.keyDown(evt, viewer);
    }

    public void keyUp(KeyEvent evt, EditPartViewer viewer) {

		if(getDragTracker() != null) {
			getDragTracker().keyUp(evt, viewer);
		}
		super.keyUp(evt, viewer);
    }

    /**
     * super runs first here because the base press handling calls handleButtonDown, which installs
     * the tracker. The new tracker then receives this same press.
     */
    public void mouseDown(MouseEvent e, EditPartViewer viewer) {

		super.mouseDown(e, viewer);
		if(getDragTracker() != null) {
			getDragTracker().mouseDown(e, viewer);
		}
    }

    public void mouseDoubleClick(MouseEvent e, EditPartViewer viewer) {

		super.mouseDoubleClick(e, viewer);
		if(getDragTracker() != null) {
			getDragTracker().mouseDoubleClick(e, viewer);
		}
    }

    public void mouseDrag(MouseEvent e, EditPartViewer viewer) {

		if(getDragTracker() != null) {
			getDragTracker().mouseDrag(e, viewer);
		}
		super.mouseDrag(e, viewer);
    }

    public void mouseHover(MouseEvent me, EditPartViewer viewer) {

		if(getDragTracker() != null) {
			getDragTracker().mouseHover(me, viewer);
		}
		super.mouseHover(me, viewer);
    }

    public void mouseMove(MouseEvent me, EditPartViewer viewer) {

		if(getDragTracker() != null) {
			getDragTracker().mouseMove(me, viewer);
		}
		super.mouseMove(me, viewer);
    }

    public void mouseUp(MouseEvent e, EditPartViewer viewer) {

		if(getDragTracker() != null) {
			getDragTracker().mouseUp(e, viewer);
		}
		super.mouseUp(e, viewer);
    }

    /**
     * When a tracker is present, the wheel goes only to the tracker and not to the base scrolling.
     */
    public void mouseWheelScrolled(Event event, EditPartViewer viewer) {

		if(getDragTracker() != null) {
			getDragTracker().mouseWheelScrolled(event, viewer);
		} else {
			super.mouseWheelScrolled(event, viewer);
		}
    }

    /**
     * While a tracker is set, the base cursor update is skipped and the cursor is left to the
     * tracker.
     */
    protected void refreshCursor() {

		if(getDragTracker() != null)
            return;
        else
            super.refreshCursor();
    }
}
