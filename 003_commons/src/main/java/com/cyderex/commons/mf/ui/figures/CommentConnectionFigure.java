package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.AbstractFakeConnection;

import org.eclipse.draw2d.ColorConstants;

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
     * Every comment connection gets the same look: line style 6, and black when unselected.
     */
    public CommentConnectionFigure() {
        setLineStyle(6);
        setUnselectedColor(ColorConstants.black);
    }
}
