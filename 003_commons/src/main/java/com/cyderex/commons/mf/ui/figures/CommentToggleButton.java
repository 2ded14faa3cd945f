/*
 * Toggle button with the comment image that shows whether a model element's graph comment is
 * displayed and switches it. updateFigure binds the element and the comment XPath, and sets the
 * toggle state from the element's show-comment attribute and from whether the comment node exists.
 * A click builds a ToggleGraphCommentCommand and runs it on the element's edit-domain command
 * stack. Subclasses supply how a new comment node is created. The button also serves as a
 * connection source anchor figure through a chopbox anchor.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.ToggleGraphCommentCommand;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;

public abstract class CommentToggleButton extends ImageButton implements
        IFakeConnectionOwnerFiguresProvider.IConnectionSourceAnchorFigure {
    private IMFElement model;

    private String commentXPath;

    /**
     * With a null figure no location provider or action listener is installed, so clicks do
     * nothing.
     */
    public CommentToggleButton(final IFakeConnectionOwnerFiguresProvider figure) {
        super(MFImages.COMMENT.get());
        setStyle(Clickable.STYLE_TOGGLE);
        setBorder(null);
        setBackgroundColor(null);
        if (figure == null) {
            return;
        }
        /** Command Location Provider */
        final ToggleGraphCommentCommand.LocationProvider locationProvider = new ToggleGraphCommentCommand.LocationProvider() {
            /** 
             * @see com.cyderex.commons.mf.ui.commands.ToggleGraphCommentCommand.LocationProvider#
             * getGraphCommentLocation() */
            public final Point getGraphCommentLocation() {
                // Gives the comment position relative to the owner figure: the anchor figure's
                // top-right minus the owner's top-left. For example, an owner at (100,50) and an
                // anchor top-right at (180,60) give (80,10). Without an anchor figure the result
                // is (0,0).
                if (figure == null || figure.getConnectionSourceAnchorFigure() == null) {
                    return new Point();
                }
                final Point p1 = figure.getBounds().getTopLeft();
				final Point p2 = figure
						.getConnectionSourceAnchorFigure().getBounds()
						.getTopRight();
				final Dimension difference = p2.getDifference(p1);
				return new Point(difference.width, difference.height);
            }
        };
        addActionListener(new ActionListener() {
            /** @see ActionListener#actionPerformed(ActionEvent) */
            public void actionPerformed(ActionEvent event) {
                // Any Throwable is logged against the plugin bundle instead of propagating out of
                // the click handling.
                try {
                    performButton(locationProvider);
                } catch (Throwable exc) {
                    Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
                }
            }
        });
    }

    protected void performButton(
    		final ToggleGraphCommentCommand.LocationProvider locationProvider) {
        if (model == null) {
            return;
        }
        // An element without a root clears the binding, so later clicks return at the model null
        // check.
        if (model.getRootElement() == null) {
            updateFigure(null, null);
            return;
        }
        // The command gets the button's selection state at the moment of the click, and comment
        // node creation is routed back to this button's abstract factory.
        final AbstractMFCommand cmd = new ToggleGraphCommentCommand(model,
                isSelected(), commentXPath, locationProvider) {

            protected NewCommentNode createCommentNode(IMFElement element) {
                return CommentToggleButton.this.createCommentNode(element);
            }
        };
        final MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(model);
        // Runs only when an edit domain exists for the model and the command can execute;
        // otherwise the click changes nothing in the model.
        if (editDomain != null && cmd.canExecute()) {
            editDomain.getCommandStack().execute(cmd);
        }
    }

    protected abstract NewCommentNode createCommentNode(IMFElement element);

    /**
     * Fixed 20 by 16 size hint for placing the button in a grid cell without grabbing extra space.
     */
    public final GridData createGridData() {
        GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gd.widthHint = 20;
        gd.heightHint = 16;
        return gd;
    }

    public final void updateFigure(IMFElement model, String commentXPath) {
        this.commentXPath = commentXPath;
        this.model = model;
        if (this.model == null) {
            return;
        }
        // The button is selected only when the attribute value is exactly "true" and the XPath
        // also finds a node.
        setSelected("true".equals(model.valueOf("@"
                + AbstractMFClipboardHandler.SHOW_COMMENT_ATTRIBUTE.getAttributeName()))
                && model.selectSingleElement(commentXPath) != null);
    }

    /**
     * Returns the anchor location for a connection starting from this button.
     * 
     * @param conn
     *            the connection
     * @param reference
     *            the reference Point
     * @return the {@link ChopboxAnchor} location of this button
     */
    public final Point buildAnchorLocation(Connection conn, Point reference) {
        // A new chopbox anchor is built on each call, so the point always reflects the button's
        // current bounds.
        return new ChopboxAnchor(this).getLocation(reference);
    }
}
