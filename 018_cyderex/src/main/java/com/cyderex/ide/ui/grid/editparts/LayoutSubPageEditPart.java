/*
 * Draws a sub-page in the grid view as a box with the sub-page's name and icon above a pane that
 * stacks its children vertically. createFigure picks the border from the ghost flag and from the
 * helper's hierarchy check. getContentPane points GEF at the inner pane, so child figures land
 * below the label rather than beside it.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.graphics.Color;

public final class LayoutSubPageEditPart extends GridItemEditPart {

	public static final Color BG_COLOR = ColorConstants.white;
	public static final Color FG_COLOR = ColorConstants.black;
	
	/**
	 * Both borders add a 2-pixel margin around the shared valid or invalid line border.
	 */
	private final static Border LAYOUT_SUBVPAGE_VALID_BORDER = BorderProvider.makeCompoundBorder(AbstractLayoutElementEditPart.VALID_BORDER, BorderProvider.getMarginBorder(2));
	private final static Border LAYOUT_SUBVPAGE_INVALID_BORDER = BorderProvider.makeCompoundBorder(AbstractLayoutElementEditPart.INVALID_BORDER, BorderProvider.getMarginBorder(2));

	public LayoutSubPageEditPart() {
		super(true);
	}
	
	@Override
	protected IFigure createFigure() {
		ISubPage subPage = (ISubPage) getModel();
		boolean ghostFlag = (getModel() instanceof IWebMLElement) && !belongToPage();
        IFigure figure = new LayoutSubPageFigure(subPage, ghostFlag);
		// An invalid hierarchy always gets the invalid border, ghost or not. Only a valid
		// placement distinguishes a ghost's gray line from the normal border.
		update(figure, getGridHelper().isValidHierarchy(subPage), ghostFlag ? AbstractLayoutElementEditPart.GRAY_LINE_BORDER : LAYOUT_SUBVPAGE_VALID_BORDER, LAYOUT_SUBVPAGE_INVALID_BORDER);

		return figure;
	}

	
	@Override
	public IFigure getContentPane() {
		// Child figures go into the inner pane created by LayoutSubPageFigure, not next to the
		// name label.
		return ((LayoutSubPageFigure)getFigure()).getContentPane();
	}

	@Override
    protected void createEditPolicies()
    {
        // Only the component policy is installed, so unlike GridEditPart no drag policy is set
        // here.
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new GridComponentEditPolicy());
    }
	
    private static final class LayoutSubPageFigure extends Figure {
        private IFigure contentPane;

        public LayoutSubPageFigure(ISubPage subPage, boolean ghostFlag)
        {
    		setOpaque(true);
            setBackgroundColor(LayoutSubPageEditPart.BG_COLOR);
            // Ghost sub-pages keep the white fill but draw their text in gray.
            setForegroundColor(ghostFlag ? ColorConstants.gray : LayoutSubPageEditPart.FG_COLOR);
            // The vertical toolbar layout stacks the name label on top and the content pane
            // beneath it, in the order they are added.
            ToolbarLayout layout = new ToolbarLayout();
            layout.setVertical(true);
            setLayoutManager(layout);

            Label nameLabel = new Label();
            nameLabel.setLabelAlignment(Label.LEFT);
            nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(subPage));
            nameLabel.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(subPage));
            add(nameLabel);

            contentPane = new Figure();
            // Passing false makes the flow vertical; stretching the minor axis widens each child
            // to the pane's width, and children are centered along the flow.
            FlowLayout flowLayout = new FlowLayout(false);
            flowLayout.setStretchMinorAxis(true);
            flowLayout.setMajorAlignment(FlowLayout.ALIGN_CENTER);
            contentPane.setLayoutManager(flowLayout);
            add(contentPane);
        }
        
        public IFigure getContentPane()
        {
            return contentPane;
        }
        
        
    	@Override
    	public final Dimension getPreferredSize(int wHint, int hHint) {
    		Dimension dim = super.getPreferredSize(wHint, hHint);
    		final int prefWidth = 50;
    		if(dim.width < prefWidth) {
    			dim.width = prefWidth;
    		}
    		final int prefHeight = 30;
    		if(dim.height < prefHeight) {
    			dim.height = prefHeight;
    		}
    		return dim;
    	}
    }
}
