/*
 * Draws a message flow as a dashed connection, 2 pixels wide, with an arrow at the target, a
 * circle at the source and a name label near the start. Call updateManhattanPolylineConnection to
 * set the label text and cache whether the flow is hidden in the current scenario.
 * relocateDirectEditCellEditor places an SWT text editor over that label for direct editing.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.BPMFontHelper;
import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.FigureHelper;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

public class MessageFlowFigure extends AbstractBPMPolylineConnectionFigure {

    private Label nameLabel;
    private boolean hideInScenario;

    public MessageFlowFigure() {
	this.setUnselectedColor(FlowConnectorFigure.FG_COLOR);
	this.setSelectedColor(BPMFigureHelper.SELECTED_FG_COLOR);
	
	this.setBackgroundColors(BPMFigureHelper.SELECTED_FG_COLOR, FlowConnectorFigure.BG_COLOR);
	
	FigureHelper.setTargetArrow(this, this.getUnselectedColor(), FlowConnectorFigure.BG_COLOR);
	FigureHelper.setSourceCircle(this, this.getUnselectedColor(), FlowConnectorFigure.BG_COLOR);
	
	setLineStyle(Graphics.LINE_DASH);
	
	ConnectionLocator nameLabelLocator = new ConnectionLocator(this) {
		@Override
			protected Point getReferencePoint() {
			// Needs at least two points. The label sits 16 right of the first point and 4 above it
			// on a horizontal first segment; otherwise it sits 20 below when the segment goes down
			// or 6 above when it goes up, only 3 right on a vertical segment. For example,
			// (100,50)→(100,150) gives (103,70). Point.SINGLETON is shared, so the result is
			// overwritten by the next call.
			Connection conn = getConnection();
			int offset = 16;
			int index = 0;
			Point p = Point.SINGLETON;
			Point p1 = conn.getPoints().getPoint(index);
			Point p2 = conn.getPoints().getPoint(index+1);
			
			setRelativePosition(PositionConstants.EAST);
			p.x = p1.x + offset;
			
			int deltaX = p2.x - p1.x, deltaY = p2.y - p1.y;
			int deltaAbsX = Math.abs(deltaX);
			int deltaAbsY = Math.abs(deltaY);
			if (deltaAbsY <= 0) {
				p.y = p1.y - 4;
			} else {
				if (deltaAbsX == 0) {
					setRelativePosition(PositionConstants.EAST);
					p.x = p1.x + 3;
				}
				p.y = p1.y + (int)(Math.signum(deltaY) * (deltaY > 0 ? 20 : 6));
			}
			// The connection's points are in its own coordinates, while this reference point is
			// used in absolute coordinates.
			conn.translateToAbsolute(p);
			return p;
		}
	};
	
	nameLabel = new Label();
	nameLabel.setFont(BPMFontHelper.EXTERNAL_LABEL_FONT);
	add(nameLabel, nameLabelLocator);
    }
    
	@Override
	protected int getDefaultLineWidth(boolean selected) {
		// The same width is used whether or not the connection is selected.
		return 2;
	}

    @Override
    public IFigure getContentPane() {
        return this;
    }
	
	/**
	 * Returns null when no target decoration is set or it is not a polygon.
	 */
	public PolygonDecoration getTargetArrow() {
		RotatableDecoration endArrow = this.getTargetDecoration();
		if (endArrow instanceof PolygonDecoration) {
			return (PolygonDecoration) endArrow;
		}
		return null;
	}
    
    public final void updateManhattanPolylineConnection (final IMFElement model, final EditPartViewer editPartViewer) {
		// Cached here so isNotShownInScenario can answer without the model or viewer.
		this.hideInScenario = ScenariosHelper.isNotShownInScenario(model, editPartViewer);
		this.nameLabel.setText(prepareName(model));
	}
    
	public final boolean isNotShownInScenario() {
		return this.hideInScenario;
	}

    public static final String prepareName(IMFElement model) {
		// An empty @name gives an empty label; otherwise the label provider's text is used with
		// one trailing space.
		String name = "";
		if (!"".equals(model.valueOf("@name"))) {
			name = new StringBuilder(String.valueOf(BPMElementLabelProvider.INSTANCE.getText(model))).append(" ").toString();
		}
		return name;
	}

   public final boolean relocateDirectEditCellEditor (final CellEditor cellEditor) {
		if (this.nameLabel == null) {
			return false;
		}
		// The editor's control must be a Text, or the cast throws. It is placed at the label's
		// absolute location at its preferred size, 10 wider and 1 taller.
		final Text text = (Text) cellEditor.getControl();
		final org.eclipse.swt.graphics.Point pref = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		final Point loc = this.nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		text.setBounds(loc.x,  loc.y,  pref.x+10,  pref.y+1);
		return true;
	}
	

	public void dispose() {
	}
}
