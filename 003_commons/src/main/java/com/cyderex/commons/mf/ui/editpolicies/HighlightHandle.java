package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

/**
 * Move handle drawn with the highlight color around its owner edit part.
 */
public final class HighlightHandle extends AbsoluteMoveHandle {

	/**
	 * The highlight color.
	 */
	public static final Color COLOR = ColorConstants.lightBlue;

	/**
	 * Constructor.
	 * @param owner the owner edit part.
	 */
	public HighlightHandle(GraphicalEditPart owner) {
		// All highlight handles share the single lightBlue COLOR.
		super(owner, COLOR);
	}
	
    /**
     * @return the handle edit part owner.
     */
	@Override
	public GraphicalEditPart getOwner()
	{
		return super.getOwner();
	}
}
