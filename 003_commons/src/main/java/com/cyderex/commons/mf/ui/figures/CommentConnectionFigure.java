package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.AbstractFakeConnection;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;

/**
 * The comment connection figure.
 */
public abstract class CommentConnectionFigure 
       extends AbstractFakeConnectionFigure<CommentConnectionFigure.CommentConnection> {

    /** The Abstract Comment connection class. */
    public static abstract class CommentConnection
           extends AbstractFakeConnection {
        
    }
    
    /**
     * Every comment connection gets the same look: a custom line style, and black when unselected.
     */
    public CommentConnectionFigure() {
        setLineStyle(Graphics.LINE_CUSTOM);
        setUnselectedColor(ColorConstants.black);
    }
}
