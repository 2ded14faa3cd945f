/*
 * Light-blue node figure for an IArea: its title row shows optional key, lock and I18N icons for
 * the protected, secure and localized flags before the name, and its content pane border marks
 * landmark areas with 'L' and default areas with 'D' in the bottom corners. Both figure parts must
 * exist before updateFigure, which reads them from fields set while they are created.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.SignBorder;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.graphics.Color;

public final class AreaFigure extends AbstractWebMLNodeFigure {
	private static final Color BG_COLOR = new Color(null, 211, 240, 255);
	/**
	 * Set in createContentPaneFigure; updateFigure writes the corner marks onto it.
	 */
	private SignBorder signBorder;
	private ShowHideToggleButton showHideToggleButton;
	private Label protectedLabel;
	private Label secureLabel;
	private Label localizedLabel;
	private Label nameLabel;	
	
	public AreaFigure() {
		super(BG_COLOR);
	}

	protected final IFigure createTitleFigure() {
		protectedLabel = new Label();
		secureLabel = new Label();
		localizedLabel = new Label();
		nameLabel = new Label();
		nameLabel.setTextPlacement(PositionConstants.WEST);
		nameLabel.setLabelAlignment(PositionConstants.LEFT);
		nameLabel.setForegroundColor(ColorConstants.darkBlue);
		nameLabel.setFont(getTitleFont());
		
		Figure leftTitleFigure = new Figure();
		leftTitleFigure.setLayoutManager(new ToolbarLayout(true)); // horizontal
		leftTitleFigure.add(protectedLabel);
		leftTitleFigure.add(secureLabel);
		leftTitleFigure.add(localizedLabel);
		leftTitleFigure.add(nameLabel);

		Figure titleFigure = new Figure();
		titleFigure.setLayoutManager(new BorderLayout());
		titleFigure.setBorder(TITLE_BORDER);
		
		titleFigure.add(leftTitleFigure, BorderLayout.LEFT);
		titleFigure.add(showHideToggleButton = new ShowHideToggleButton(),
				BorderLayout.RIGHT);
		return titleFigure;
	}
	
	protected final IFigure createContentPaneFigure() {
		Figure figure = new Figure();
		figure.setLayoutManager(new XYLayout());
		signBorder = new SignBorder(16,
				ColorConstants.blue);
		
		figure.setBorder(signBorder);
		return figure;
	}
	
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension dim = super.getPreferredSize(wHint, hHint);
		// Same 70x50 minimum as the alternative figure: a computed 120x30 becomes 120x50.
		if (dim.width < 70)
			dim.width = 70;
		if (dim.height < 50)
			dim.height = 50;
		return dim;
	}
		
	public final void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		showHideToggleButton.setElement(model);
		computeMustBeHidden(model, editPartViewer);
		
		// The model must be an IArea; anything else fails with a ClassCastException.
		IArea area = (IArea)model;
		nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(area)+"   ");
		// Boolean.valueOf is true only for the text "true", ignoring case, so a missing or other
		// value leaves the icon off.
		if (Boolean.valueOf(area.valueOf("@protected"))) {
			protectedLabel.setIcon(WebMLImages.get(WebMLImages.Key.KEY));
		} else {
			// Clearing matters because the figure is updated in place: without it an icon would
			// stay after the flag is turned off.
			protectedLabel.setIcon(null);
		}
		if (Boolean.valueOf(area.valueOf("@secure"))) {
			secureLabel.setIcon(WebMLImages.get(WebMLImages.Key.LOCK));
		} else {
			secureLabel.setIcon(null);
		}
		if (Boolean.valueOf(area.valueOf("@localized"))) {
			localizedLabel.setIcon(WebMLImages.get(WebMLImages.Key.I18N));
		} else {
			localizedLabel.setIcon(null);
		}
		if (Boolean.valueOf(area.valueOf("@landmark"))) {
			signBorder.setBottomRightChar('L');
		} else {
			// '\0' is the value written when no corner mark is wanted.
			signBorder.setBottomRightChar('\0');
		}
		// The default mark comes from the model's isDefaultArea check rather than from an
		// attribute read.
		if (area.isDefaultArea()) {
			signBorder.setBottomLeftChar('D');
		} else {
			signBorder.setBottomLeftChar('\0');
		}
		repaint();
	}
	
	protected Point getDirectEditAbsoluteLocation() {
		Point loc = nameLabel.getLocation().getCopy();
		this.translateToAbsolute(loc);
		return loc;
	}
}
