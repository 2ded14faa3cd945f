/*
 * Move handle whose outline border is fetched again from a pluggable provider, at the current
 * zoom, each time the handle validates. The locator places the handle one pixel inside the
 * reference figure's bounds, or its handle bounds when it has them, translated into the handle's
 * coordinates. While painting, the clip is cut down to the parent figure whenever the owner's
 * figure sticks out of its parent.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.gef.handles.MoveHandle;
import org.eclipse.gef.handles.MoveHandleLocator;

public final class MFMoveHandle extends MoveHandle {

	private final MFMoveHandleBorderProvider moveHandleBorderProvider;
	
	/**
	 * 
	 * @param owner
	 */
	public MFMoveHandle(GraphicalEditPart owner, final MFMoveHandleBorderProvider moveHandleBorderProvider) {
		// For IMFFigure owners, the locator follows the figure returned by getFigureForBorder
		// instead of the owner's main figure.
		super(owner, new MFMoveHandleLocator(owner.getFigure()));
		this.moveHandleBorderProvider = moveHandleBorderProvider;
	}

	public GraphicalEditPart getOwner() {
		return super.getOwner();
	}
	
	protected void initialize() {
		setOpaque(false);
		setBorder(new LineBorder(1));
	}
	
	/**
	 * Helper function for build a proper graphics clip for moving figures.
	 * 
	 * @param g : the {@link Graphics} to clipped 
	 * @param owner : the {@link GraphicalEditPart} owner
	 * @param handleFigure : the {@link IFigure} handle
	 */
	public static final void clipGraphics(Graphics g, final GraphicalEditPart owner, final IFigure handleFigure){
		if(owner != null && owner.getParent() instanceof GraphicalEditPart){
			IFigure figure = owner.getFigure();
			IFigure parentFigure = ((GraphicalEditPart)owner.getParent()).getFigure();
			Rectangle parentRect = parentFigure.getBounds().getCopy();
			parentFigure.translateToAbsolute(parentRect);
			Rectangle rect = figure.getBounds().getCopy();
			figure.translateToAbsolute(rect);
			// When the owner lies fully inside its parent, the clip is left unchanged.
			if (parentRect.contains(rect)) return;
			// The clip is moved to absolute coordinates so it can be intersected with the parent's
			// absolute bounds. It is then moved back to the handle's coordinates before being set.
			Rectangle clip = g.getClip(Rectangle.SINGLETON);
			handleFigure.translateToAbsolute(clip);
			clip.intersect(parentRect);
			handleFigure.translateToRelative(clip);
			g.setClip(clip);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.draw2d.Figure#paint(org.eclipse.draw2d.Graphics)
	 */
	public void paint(Graphics graphics) {
		graphics.pushState();
		try {
			clipGraphics(graphics, getOwner(), this);
			super.paint(graphics);
		} finally {
			// Restoring and popping the state saved above undoes the clip change, so later figures
			// paint with the original clip.
			graphics.restoreState();
			graphics.popState();
		}
	}
	
	@Override
	public final void validate() {
		GraphicalEditPart gep = getOwner();

		// The root must be a ScalableFreeformRootEditPart, because its zoom manager supplies the
		// zoom; any other root type fails this cast.
		ScalableFreeformRootEditPart rep = (ScalableFreeformRootEditPart) gep.getRoot();
		if(rep == null){
			Logs.logError("Missing root for " + gep);
			return;
		}
		ZoomManager zoomManager = rep.getZoomManager();
		if(moveHandleBorderProvider == null) return;
		Border border = moveHandleBorderProvider.getMFBorder(zoomManager.getZoom());
		
		// Without a provider, or when the provider returns null, superclass validation is skipped.
		// setBorder runs only when the returned object differs from the current border.
		if(border != null){
			Border oldBorder = getBorder();
			if(border != oldBorder){
				setBorder(border);
			}
			super.validate();
		}
	}

	public interface MFMoveHandleBorderProvider {
		IMFBorder getMFBorder(final Double zoom);
	}
	
	public final static class MFMoveHandleLocator extends MoveHandleLocator {
		public MFMoveHandleLocator(IFigure ref){
			super(ref instanceof IMFFigure ? ((IMFFigure)ref).getFigureForBorder() : ref);
		}
		
		public IFigure getSourceFigure() {
			return getReference();
		}
	
		public void relocate(IFigure target) {
			Rectangle bounds;
			if (getReference() instanceof HandleBounds) {
				bounds = ((HandleBounds) getReference()).getHandleBounds();
			} else {
				bounds = getReference().getBounds();
			}
			PrecisionRectangle pbounds = new PrecisionRectangle(bounds);
			// Shrinking by one pixel keeps the outline inside the reference's right and bottom
			// edges. PrecisionRectangle keeps fractional values through the zoom translation.
			pbounds.resize(new Dimension(-1, -1));
	
			getReference().translateToAbsolute(pbounds);
			target.translateToRelative(pbounds);
			target.setBounds(pbounds);
		}
	}
}
