/*
 * Holds a layout node for one model element and its figure. x and y are centre coordinates, taken
 * from the stored gr:x/gr:y top-left position plus half the size. The original centre is kept so
 * that deltas show how far the layout has moved the node. A coordinate may change only while it is
 * unlocked and its delta is still zero.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;

import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.draw2d.IFigure;

/**
 * Contains useful information available on a node on view.
 */
class Node {

    public final IMFElement element;
    public final IFigure figure;
    public int originalX;
    public int originalY;
    public int x;
    public int y;
    public int width;
    public int height;
    
    // Keeps info about possible modification of coordinates for this node
    private boolean xLocked = false;
    private boolean yLocked = false;
    
    public Node(IMFElement element, IFigure figure) {
        this.element = element;
        this.figure = figure;
        // The width is at least 7 pixels per name character, so a 20-character name gives at least
        // 140.
        this.width = Math.max(figure.getBounds().width, element.valueOf("@name").length() * 7);
        this.height = figure.getBounds().height;
        // NumberUtils.toInt yields 0 for a missing or non-numeric attribute, which places the
        // top-left corner at 0.
        this.originalX = this.x = NumberUtils.toInt(element.valueOf("@gr:x")) + this.width / 2;
        this.originalY = this.y = NumberUtils.toInt(element.valueOf("@gr:y")) + this.height / 2;
    }
    
    public int getDeltaX() {
        return x - originalX;
    }
    
    public int getDeltaY() {
        return y - originalY;
    }
    
    /**
     * The absolute values come from the figure's current bounds, so changes to x and y do not
     * affect them.
     */
    public int getAbsoluteX() {
        return figure.getBounds().getCenter().x;
    }
    
    public int getAbsoluteY() {
        return figure.getBounds().getCenter().y;
    }

    public void lockX() {
        xLocked = true;
    }
    
    public void lockY() {
        yLocked = true;
    }
    
    /**
     * Once x has moved away from originalX, this returns false even without lockX. This limits
     * each axis to one adjustment.
     */
    public boolean canChangeX() {
        if (!xLocked && getDeltaX() == 0) {
            return true;
        }
        
        return false;
    }
    
    public boolean canChangeY() {
        if (!yLocked && getDeltaY() == 0) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(element.getQName().getName()))
                .append("[")
                .append(element.valueOf("@id"))
                .append("][pos:")
                .append(x)
                .append(",")
                .append(y)
                .append("][dim:")
                .append(width)
                .append(" x ")
                .append(height)
                .append("]")
                .toString();
    }
}
