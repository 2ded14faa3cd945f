/*
 * Supplies highlight and selection borders for diagram figures: operation unit figures get a
 * rounded border sized to the zoom, and all other figures share one prebuilt line border. Color
 * and width come from the default node edit policy's borders and are read once, when the class
 * loads.
 */
package com.cyderex.ide.ui.editpolicies;

import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.editpolicies.DefaultGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.figures.OperationUnitFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;

public class WebMLBorderProvider {

  private static final _Provider HIGHLIGHT_PROVIDER = new _Provider(
      DefaultGraphicalNodeEditPolicy.HIGHLIGHT_BORDER.getColor(),
      DefaultGraphicalNodeEditPolicy.HIGHLIGHT_BORDER.getWidth());

  private static final _Provider SELECTION_PROVIDER = new _Provider(
      DefaultGraphicalNodeEditPolicy.SELECTION_BORDER.getColor(),
      DefaultGraphicalNodeEditPolicy.SELECTION_BORDER.getWidth());

  private static final class _Provider {
    private final Color color;
    private final int width;
    private final IMFBorder defaultBorder;

    public _Provider(Color color, int width) {
      this.color = color;
      this.width = width;
      // Built once per provider and returned for every non-operation figure, so all such figures
      // share the same border object.
      this.defaultBorder = BorderProvider.getStyledLineBorder(color,
          width, 1);
    }

    public IMFBorder getBorder(IFigure figure, double zoom) {
      if (figure instanceof OperationUnitFigure) {
        // The arc shrinks with zoom and is clamped at zero: zoom 1.0 gives 4, zoom 0.5 gives (int)
        // 1.5 = 1, and zoom 0 gives -1, which is clamped to 0.
        int arc = Math.max((int) (5.00d*zoom-1),0);
        return BorderProvider.getRoundedBorder(arc, width, color, null,
            new Point(1, 1));
      }
      return defaultBorder;
    }
  }

  public static IMFBorder getHighlightBorder(IFigure figure, double zoom) {
    return HIGHLIGHT_PROVIDER.getBorder(figure, zoom);
  }
  
  public static IMFBorder getSelectionBorder(IFigure figure, double zoom) {
    return SELECTION_PROVIDER.getBorder(figure, zoom);
  }
}
