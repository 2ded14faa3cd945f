/*
 * Root edit part of a page in the grid editor. Its figure is an opaque white freeform layer
 * holding a single two-column grid pane at (10, 10), and getContentPane returns that pane, so
 * child figures are laid out in the grid. Setting an IAbstractPage as the model creates the
 * GridHelper that getGridHelper returns. Drops onto the page go to PageLayoutEditPolicy.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IAbstractPage;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;

final class PageEditPart extends GridItemEditPart {
	
	private GridHelper gridHelper;
	
	private static final class PageFigure extends FreeformLayer {
		
		private IFigure contentPane;
		
		/**
		 * Constructor
		 */
		public PageFigure() {
			setLayoutManager(new FreeformLayout());
			setOpaque(true);
			setBackgroundColor(ColorConstants.white);
			this.contentPane = new Figure();
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;
			gridLayout.marginWidth = 6;
			gridLayout.marginHeight = 6;
			gridLayout.horizontalSpacing = 2;
			gridLayout.verticalSpacing = 2;
			contentPane.setLayoutManager(gridLayout);
			// A width and height of -1 let the pane take its preferred size inside the freeform
			// layout.
			add(contentPane, new Rectangle(10, 10, -1, -1));
		}

		public IFigure getContentPane() {
			return contentPane;
		}

	}
	
	/**
	 * Constructor
	 */
	public PageEditPart() {
		super(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
	 */
	protected IFigure createFigure() {
		return new PageFigure();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.GraphicalEditPart#getContentPane()
	 */
	public IFigure getContentPane() {
		return ((PageFigure) getFigure()).getContentPane();
	}

	protected final void createEditPolicies() {
		// RootComponentEditPolicy refuses deletion of the page itself.
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
		// Installing null clears any selection-feedback policy in that role, so the page draws no
		// selection feedback.
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new PageLayoutEditPolicy());
	}
	
	public void setModel(Object model) {
		super.setModel(model);
		if (model instanceof IAbstractPage) {
			// For a model that is not an IAbstractPage the helper is left as it was, which is null
			// on a new edit part.
			gridHelper = new GridHelper((IAbstractPage) model);
		}
	}
	
	@Override 
	public GridHelper getGridHelper() {
		return gridHelper;
	}
	
	@Override
	public void setParent(EditPart parent) {
		super.setParent(parent);
	}
	
}
