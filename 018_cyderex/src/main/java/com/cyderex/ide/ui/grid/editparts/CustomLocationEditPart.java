/*
 * Edit part for a custom location: a box with a name label on top and a content pane beneath it
 * that receives the figures of child edit parts. On each refresh, the grid helper supplies a
 * GridCustomLocation. The figure restyles its border, tooltip and label color from four states,
 * checked in priority order: invalid, overridden, inherited, normal. The edit policies set when
 * the part is created depend on project editability and inheritance. Read-only projects and
 * inherited locations only allow dragging, with no delete and no drop handling.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.grid.GridCustomLocation;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.swt.graphics.Color;

public final class CustomLocationEditPart extends GridItemEditPart {

  public static final Color BG_COLOR = ColorConstants.white;
  public static final Color FG_COLOR = ColorConstants.black;

  public CustomLocationEditPart() {
    super(true);
  }

  @Override
  protected IFigure createFigure() {
    // The model is passed as a plain Object because the label provider accepts any element.
    return new CustomLocationFigure(getModel());
  }
  
  @Override
  public IFigure getContentPane() {
    // Returns the inner pane so child figures are laid out under the name label in the one-column
    // grid, not beside it in the outer toolbar layout.
    return ((CustomLocationFigure) getFigure()).getContentPane();
  }

  @Override
  protected final void createEditPolicies() {
    installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new NonResizableEditPolicy());
    // Returning here leaves only the drag policy, so in a read-only project the location can be
    // neither deleted nor used as a drop target.
    if (!MFMultiEditor.isEditableProject((IMFElement)getModel())) {
      return;
    }
    GridCustomLocation loc = (GridCustomLocation)getGridHelper().getGridItem((IWebMLElement) getModel());
    // Inherited locations belong to the master page, so they get neither the delete nor the drop
    // policy.
    if (!loc.isInherited()) {
      installEditPolicy(EditPolicy.COMPONENT_ROLE, new GridComponentEditPolicy());  
      installEditPolicy(EditPolicy.LAYOUT_ROLE, new  LocationLayoutEditPolicy());
    }
  }

  @Override
  protected void refreshVisuals() {
    ICustomLocation loc = (ICustomLocation) getModel();
    // The grid helper must return a GridCustomLocation for this model; its state flags drive the
    // styling below.
    GridCustomLocation gridLoc = (GridCustomLocation) getGridHelper().getGridItem(loc);
    ((CustomLocationFigure) getFigure ()).setProperties(loc, gridLoc);
    GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
    ((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), gd);
  }

  private static final class CustomLocationFigure extends Figure {
    
    private Label nameLabel;
    private IFigure contentPane;
    private IFigure invalidToolTip;
    private IFigure inheritedToolTip;
    private IFigure overriddenToolTip;
    
    public CustomLocationFigure(Object location) {
      setOpaque(true);
      setBackgroundColor(BG_COLOR);
      // A vertical ToolbarLayout stacks the children in the order they are added: name label
      // first, content pane second.
      ToolbarLayout layout = new ToolbarLayout();
      layout.setVertical (true);
      setLayoutManager(layout);
      nameLabel = new Label();
      nameLabel.setLabelAlignment(PositionConstants.LEFT);
      nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(location));
      nameLabel.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(location));
      add (nameLabel);
      contentPane = new Figure ();
      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 1;
      gridLayout.marginWidth = 6;
      gridLayout.marginHeight = 6;
      gridLayout.horizontalSpacing = 4;
      gridLayout.verticalSpacing = 4;
      contentPane.setLayoutManager (gridLayout);
      add (contentPane);
    }
    
    public IFigure getContentPane () {
      return contentPane;
    }
    
    /**
     * A fixed minimum of 100x30 that ignores spans. An empty location whose label needs 60x18 is
     * given 100x30.
     */
    @Override
    public final Dimension getPreferredSize(int wHint, int hHint) {
      Dimension dim = super.getPreferredSize(wHint, hHint);
      int prefWidth = 100;
      if (dim.width < prefWidth) {
        dim.width = prefWidth;
      }
      int prefHeight = 30;
      if (dim.height < prefHeight) {
        dim.height = prefHeight;
      }
      return dim;
    }
    
    /**
     * The checks run in priority order, so a location both invalid and overridden shows only the
     * "not found" state. Each tooltip label is created on first use and reused on later refreshes.
     */
    public void setProperties(ICustomLocation loc, GridCustomLocation gridLoc) {
      if (!gridLoc.isValid()) {
        setBorder(AbstractLayoutElementEditPart.INVALID_BORDER);
        if (invalidToolTip == null) {
          invalidToolTip = new Label("Not found in the page layout");
          invalidToolTip.setBorder(BorderProvider.getMarginBorder(2));
        }
        setToolTip(invalidToolTip);
        nameLabel.setForegroundColor(ColorConstants.red);
      } else if (gridLoc.isOverridden()) {
        setBorder(AbstractLayoutElementEditPart.INVALID_BORDER);
        if (overriddenToolTip == null) {
          overriddenToolTip = new Label("Ignored - Overridden by inherited location with same name");
          overriddenToolTip.setBorder(BorderProvider.getMarginBorder(2));
        }
        setToolTip(overriddenToolTip);
        nameLabel.setForegroundColor(ColorConstants.red);
      } else if (gridLoc.isInherited()) {
        setBorder(AbstractLayoutElementEditPart.GRAY_LINE_BORDER);
        if (inheritedToolTip == null) {
          inheritedToolTip = new Label("Inherited from master page");
          inheritedToolTip.setBorder(BorderProvider.getMarginBorder(2));
        }
        setToolTip(inheritedToolTip);
        nameLabel.setForegroundColor(ColorConstants.gray);
      } else {
        // The normal state clears any tooltip left by an earlier refresh and restores black text.
        setBorder(BorderProvider.getBlackLineBorder(1));
        setToolTip(null);
        nameLabel.setForegroundColor(ColorConstants.black);    
      }
    }
  
    /**
     * true applies the normal black look and false the red "not found" look, reusing the same
     * lazily created tooltip as setProperties.
     */
    public void setInherited(boolean inherited) {
      if (inherited) {
        setBorder(BorderProvider.getBlackLineBorder(1));
        setToolTip(null);
        nameLabel.setForegroundColor(ColorConstants.black);
      } else {
        setBorder(AbstractLayoutElementEditPart.INVALID_BORDER);
        if (invalidToolTip == null) {
          invalidToolTip = new Label("Not found in the page layout");
          invalidToolTip.setBorder(BorderProvider.getMarginBorder(2));
        }
        setToolTip(invalidToolTip);
        nameLabel.setForegroundColor(ColorConstants.red);
      }
    }
  
  }
}
