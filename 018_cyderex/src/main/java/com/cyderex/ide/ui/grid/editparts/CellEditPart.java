/*
 * Edit part and figure for one grid cell, which holds other layout elements. The cell figure is an
 * opaque container with a one-column grid layout, 6 px margins and 4 px spacing. Its background
 * turns light orange when the cell's layout:cellLayout attribute is not blank. refreshVisuals
 * copies the cell's row and column spans from the GridCell into the parent layout constraint. The
 * figure's preferred size grows with those spans, so wide or tall cells stay visibly larger.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.ide.core.LayoutHelper;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IWebMLElement;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.swt.graphics.Color;

public final class CellEditPart extends GridItemEditPart {

  public static final Color BG_COLOR = ColorConstants.lightGray;
  public static final Color FG_COLOR = ColorConstants.black;

  /**
   * Built with a null device instead of taken from ColorConstants; it marks only cells whose
   * layout:cellLayout attribute is set.
   */
  private static final Color BG_COLOR_WITH_CELL_LAYOUT = new Color(null, 0xff, 0xdf, 0xbf);

  public CellEditPart() {
    super(true);
  }

  @Override
  protected IFigure createFigure() {
    boolean ghostFlag = getModel() instanceof IWebMLElement && !belongToPage();
    return new CellFigure((ICell) getModel(), ghostFlag);
  }

  @Override
  protected final void createEditPolicies() {
    // Cells can be dragged but show no resize handles. The layout role lets elements be dropped
    // into the cell through LocationLayoutEditPolicy.
    installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new NonResizableEditPolicy());
    installEditPolicy(EditPolicy.LAYOUT_ROLE, new LocationLayoutEditPolicy());
  }

  @Override
  protected void refreshVisuals() {
    GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);

    // The grid helper must return a GridCell for an ICell model, or the cast throws; spans keep
    // the parent grid aligned with the model grid.
    if (getModel() instanceof ICell) {
      GridCell gridCell = (GridCell) getGridHelper().getGridItem((IWebMLElement) getModel());
      gd.horizontalSpan = gridCell.getColumnSpan();
      gd.verticalSpan = gridCell.getRowSpan();
    }

    ((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), gd);
  }

  public static final class CellFigure extends Figure {

    private ICell cell;

    public CellFigure(ICell cell, boolean ghostFlag) {
      this.cell = cell;
      setOpaque(true);
      // isBlank treats null, empty and whitespace-only values alike, so all of them fall back to
      // the plain light gray background.
      if (!StringUtils.isBlank(this.cell.valueOf("@layout:cellLayout"))) {
        setBackgroundColor(BG_COLOR_WITH_CELL_LAYOUT);
      }
      else {
        setBackgroundColor(BG_COLOR);
      }
      setForegroundColor(ghostFlag ? ColorConstants.gray : FG_COLOR);
      setBorder(ghostFlag ? AbstractLayoutElementEditPart.GRAY_LINE_BORDER
          : AbstractLayoutElementEditPart.VALID_BORDER);
      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 1;
      gridLayout.marginWidth = 6;
      gridLayout.marginHeight = 6;
      gridLayout.horizontalSpacing = 4;
      gridLayout.verticalSpacing = 4;
      setLayoutManager(gridLayout);
    }

    @Override
    public final Dimension getPreferredSize(int wHint, int hHint) {
      Dimension dim = super.getPreferredSize(wHint, hHint);
      // Enforces a minimum of 100 px per column spanned and 30 px per row spanned. For example, a
      // cell spanning 2 columns and 1 row whose children need 150x20 gets width max(150, 200) =
      // 200 and height max(20, 30) = 30.
      int colSpan = LayoutHelper.getSpan(this.cell, false);
      int rowSpan = LayoutHelper.getSpan(this.cell, true);
      int prefWidth = 100 * colSpan;
      if (dim.width < prefWidth) {
        dim.width = prefWidth;
      }
      int prefHeight = 30 * rowSpan;
      if (dim.height < prefHeight) {
        dim.height = prefHeight;
      }
      return dim;
    }
  }
}
