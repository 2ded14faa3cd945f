/*
 * Base edit part that draws a layout element in the grid editor as one opaque, left-aligned label
 * showing the element's icon and text. The figure is built once in createFigure. A WebML element
 * that does not belong to the page is a "ghost" and gets gray text and a gray border. Other
 * elements get black text, and update picks the valid or the red invalid border from the grid
 * helper's hierarchy check. refreshVisuals only sets this figure's layout constraint in the
 * parent's grid layout.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.figures.AbstractUnitFigure;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

public abstract class AbstractLayoutElementEditPart extends GridItemEditPart {

  /**
   * Shared borders, also reused by CellEditPart and CustomLocationEditPart, so all grid figures
   * show valid, invalid and ghost states the same way.
   */
  public static final Border VALID_BORDER = BorderProvider.getBlackLineBorder(1);
  public static final Border INVALID_BORDER = new LineBorder(ColorConstants.red, 1);
  public static final Border GRAY_LINE_BORDER = new LineBorder(ColorConstants.gray, 1);

  public static final Color BG_COLOR = AbstractUnitFigure.BG_COLOR;
  public static final Color FG_COLOR = ColorConstants.black;

  public AbstractLayoutElementEditPart() {
    super(true);
  }

  @Override
  protected IFigure createFigure() {
    // Ghost elements are WebML elements that are not part of the page being edited; they are drawn
    // in gray.
    boolean ghostFlag = getModel() instanceof IWebMLElement && !belongToPage();

    Label label = new Label();
    label.setOpaque(true);
    label.setBackgroundColor(BG_COLOR);
    label.setForegroundColor(ghostFlag ? ColorConstants.gray : FG_COLOR);
    label.setLabelAlignment(PositionConstants.LEFT);
    label.setText(WebMLElementLabelProvider.INSTANCE.getText(getModel()));
    label.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(getModel()));
    // The model is cast to IWebMLElement here even when ghostFlag is false, so every model of a
    // subclass must be an IWebMLElement or this throws ClassCastException.
    update(label, getGridHelper().isValidHierarchy((IWebMLElement) getModel()),
      ghostFlag ? GRAY_LINE_BORDER : VALID_BORDER, INVALID_BORDER);
    return label;
  }

  @Override
  protected void createEditPolicies() {
    // Only the component role is installed, so delete requests on these labels are decided by
    // GridComponentEditPolicy's per-type rules.
    installEditPolicy(EditPolicy.COMPONENT_ROLE, new GridComponentEditPolicy());
  }

  @Override
  protected void refreshVisuals() {
    // Fills the parent cell horizontally and grabs only extra width, not extra height.
    GridData gd = new GridData(GridData.FILL, 0, true, false);
    ((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), gd);
  }
}
