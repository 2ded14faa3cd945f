/*
 * Draws a relationship as a polyline connection with a text label near each end showing a role's
 * maximum cardinality. updateFigure reads the relationship model, picks a dashed style for derived
 * or view relationships and fills both labels, optionally in UML notation. paintFigure then
 * applies the dash pattern only while painting this figure.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IRelationship;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionEndpointLocator;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPartViewer;

public class RelationshipFigure extends AbstractWebMLPolylineConnectionFigure {
    /**
     * Dash pattern for derived relationships: 8 units drawn, then 4 units skipped.
     */
    private static final int[] DASHES =  {8, 4};
    private Label sourceCardLabel;
    private Label targetCardLabel;
	
	public RelationshipFigure() {
        setUnselectedColor(ColorConstants.black);
		// Each label is anchored 5 units along and 5 units away from its end of the line. The
		// labels are placed this way so they sit beside the endpoint rather than on it.
		ConnectionEndpointLocator sourceEndpointLocator = new 
	        ConnectionEndpointLocator(this, true); 
		sourceEndpointLocator.setVDistance(5); 
		sourceEndpointLocator.setUDistance(5); 
		sourceCardLabel = new Label();
		add(sourceCardLabel, sourceEndpointLocator);
		ConnectionEndpointLocator targetEndpointLocator =
		        new ConnectionEndpointLocator(this, false); 
		targetEndpointLocator.setVDistance(5); 
		targetEndpointLocator.setUDistance(5); 
		targetCardLabel = new Label();
		add(targetCardLabel, targetEndpointLocator);
        setStatus(0);
	}
	
    /**
     * Returns the connection itself, so any children are added directly to it.
     */
    public IFigure getContentPane() {
        return this;
    }
    
    public final void updateFigure(final IMFElement model, final EditPartViewer editPartViewer) {
        this.computeMustBeHidden(model, editPartViewer);
        IRelationship rel = (IRelationship)model;
        // A relationship counts as derived if the model says so or its db:isView attribute is the
        // exact string "true".
        boolean isDerived = rel.isDerived() || "true".equals(rel.valueOf("@db:isView"));
        setLineStyle(isDerived ? Graphics.LINE_CUSTOM : Graphics.LINE_SOLID);
        setLineDash(isDerived ? DASHES_AS_FLOAT : null);
		String maxCard2 = rel.valueOf("RelationshipRole2/@maxCard");
		String maxCard1 = rel.valueOf("RelationshipRole1/@maxCard");
		IMFRootElement rootElement = rel.getRootElement();
		if (rootElement!=null) {
			boolean useUMLStyle = rootElement.valueOf("@gr:useUMLStyle").equals("true");
			if (useUMLStyle) {
				// In UML style, "N" (any case) becomes "*" and every other value becomes "1". The
				// two values are then swapped. Example: role1 "N" and role2 "1" normally give
				// source "1" and target "N"; in UML style they give source "*" and target "1".
				maxCard2 = "N".equalsIgnoreCase(maxCard2) ? "*" : "1";
				maxCard1 = "N".equalsIgnoreCase(maxCard1) ? "*" : "1";
                String t = maxCard1;
                maxCard1 = maxCard2;
                maxCard2 = t;
			}
		}
        sourceCardLabel.setText(maxCard2);
        targetCardLabel.setText(maxCard1);
    }

    public void paintFigure(Graphics graphics) {
        if (getLineStyle() == Graphics.LINE_SOLID) {
            super.paintFigure(graphics);
        }
        else {
            // The dash is set inside pushState/popState so it does not leak into later drawing on
            // the same Graphics.
            graphics.pushState();
            graphics.setLineDash(DASHES);
            super.paintFigure(graphics);
            graphics.popState();
        }
    }

    public void dispose() {
    }
}
