/*
 * Bookmark layer that accepts only MFBookmarkFigure figures, tagged with LAYER_ID. Each figure may
 * carry its own alpha, which applies only to its own painting: the graphics state is pushed before
 * painting and restored and popped afterwards, even if painting throws, so the alpha does not leak
 * to figures painted later.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;

public final class MFBookmarkLayer extends AbstractMFBookmarkLayer {

  public static final String LAYER_ID = "Bookmark Layer";

  public static class MFBookmarkFigure extends AbstractMFBookmarkFigure {

    /**
     * While null, the current graphics alpha is left as it is.
     */
    private Integer alpha = null;

    public MFBookmarkFigure(GraphicalEditPart ownerEditPart,
      IMFBookmarkFigureManager bookmarkFigureManager,
      MFScrollingGraphicalViewer viewer, String id) {
      super(ownerEditPart, bookmarkFigureManager, viewer, id, LAYER_ID);
    }

    public void setAlpha(final int alpha) {
      this.alpha = Integer.valueOf(alpha);
    }

    @Override
    protected void paintFigure(Graphics graphics) {
      graphics.pushState();
      try {
        if (alpha != null) {
          if (graphics.getAlpha() != alpha.intValue()) {
            graphics.setAlpha(alpha);
          }
        }
        super.paintFigure(graphics);
      } finally {
        graphics.restoreState();
        graphics.popState();
      }
    }

  }

  @Override
  protected boolean checkBookmarkFigureType(IFigure figure) {
    return figure instanceof MFBookmarkFigure;
  }

}
