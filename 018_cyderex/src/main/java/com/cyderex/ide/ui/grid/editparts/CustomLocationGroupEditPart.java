/*
 * Non-selectable, transparent container that lays its child figures out in a three-column grid
 * with 6 px margins and 2 px spacing. It installs no edit policies. refreshVisuals makes it fill
 * the parent's width without taking extra height.
 */
package com.cyderex.ide.ui.grid.editparts;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;

final class CustomLocationGroupEditPart extends GridItemEditPart {

  public CustomLocationGroupEditPart() {
    super(false);
  }
  
  @Override
  public boolean isSelectable() {
    return false;
  }

  @Override
  protected IFigure createFigure() {
    // Left transparent so the parent's background shows through between the child boxes.
    Figure figure = new Figure();  
    figure.setOpaque(false);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 3;
    gridLayout.marginWidth = 6;
    gridLayout.marginHeight = 6;
    gridLayout.horizontalSpacing = 2;
    gridLayout.verticalSpacing = 2;
    figure.setLayoutManager (gridLayout);
    return figure;
  }

  @Override
  protected void createEditPolicies() {
  }

  @Override
  protected void refreshVisuals() {
    GridData gd = new GridData(GridData.FILL, 0, true, false);
    ((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), gd);
  }
}
