/*
 * Edit part that shows add and remove buttons for one grid row or column described by a
 * GridControl model. Its figure holds three panels in a grid layout: add-before, delete and
 * add-after. The panels sit side by side for column controls and stacked for row controls.
 * Clicking a button builds the matching grid command and runs it on the viewer's command stack, so
 * it can be undone. Requests aimed at this part are redirected to its parent, so the control strip
 * never becomes a target itself.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.figures.ImageButton;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddColumnAfterCommand;
import com.cyderex.ide.ui.commands.AddColumnBeforeCommand;
import com.cyderex.ide.ui.commands.AddRowAfterCommand;
import com.cyderex.ide.ui.commands.AddRowBeforeCommand;
import com.cyderex.ide.ui.commands.RemoveColumnCommand;
import com.cyderex.ide.ui.commands.RemoveRowCommand;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Image;

public class GridControlEditPart extends AbstractGraphicalEditPart {

  private static final Image ADD_IMAGE = WebMLImages.get(WebMLImages.Key.SMALL_ADD);
  private static final Image DELETE_IMAGE = WebMLImages.get(WebMLImages.Key.SMALL_DELETE);

  @Override
  protected void createEditPolicies() {
    // Registers null for the selection feedback role, so no policy supplies selection feedback for
    // the control strip.
    installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
  }

  @Override
  protected IFigure createFigure() {
    GridControl control = (GridControl) getModel();
    return new GridControlFigure(control);
  }

  @Override
  protected void refreshVisuals() {
    GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
    ((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), gd);
  }

  /**
   * Maps the two flags to one of four commands. For example, column=false and before=true gives
   * AddRowBeforeCommand, and column=true and before=false gives AddColumnAfterCommand.
   */
  protected void add(boolean column, boolean before, ICell cell) {
    Command cmd = null;
    if (column && before) {
      cmd = new AddColumnBeforeCommand(cell);
    } else if (column && !before) {
      cmd = new AddColumnAfterCommand(cell);
    } else if (!column && before) {
      cmd = new AddRowBeforeCommand(cell);
    } else {
      cmd = new AddRowAfterCommand(cell);
    }
    getViewer().getEditDomain().getCommandStack().execute(cmd);
  }

  /**
   * column=true removes the whole column containing the cell; false removes its row.
   */
  protected void remove(boolean column, ICell cell) {
    Command cmd = null;
    if (column) {
      cmd = new RemoveColumnCommand(cell);
    } else {
      cmd = new RemoveRowCommand(cell);
    }
    getViewer().getEditDomain().getCommandStack().execute(cmd);
  }

  @Override
  public EditPart getTargetEditPart(Request request) {
    return getParent();
  }

  private class GridControlFigure extends Figure {

    public GridControlFigure(final GridControl control) {
      final boolean columnControl = control.type.isColumnControl();
      // A NONE control or one without a cell stays an empty figure with no layout manager, holding
      // its slot in the parent grid.
      if (!control.type.equals(GridControl.Type.NONE) && control.cell != null) {
        String itemText = columnControl ? "Column" : "Row";
        GridLayout gridLayout = new GridLayout();
        gridLayout.makeColumnsEqualWidth = true;
        gridLayout.numColumns = columnControl ? 3 : 1;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        setLayoutManager(gridLayout);
        // The layout is set before this check, so ghost controls and controls in read-only
        // projects keep their grid geometry but get no buttons.
        if (control.ghostFlag || !MFMultiEditor.isEditableProject(control.cell.getModelCell())) {
          return;
        }
        // Panels are added in grid order: add-before, then delete, then add-after. The alignments
        // 1, 0 and 2 are FlowLayout's left/top, center and right/bottom, so buttons sit at the
        // start, middle and end of the strip.
        Figure addBeforePanel = addButtonPanelFigure(columnControl, 1);
        Figure deletePanel = addButtonPanelFigure(columnControl, 0);
        Figure addAfterPanel = addButtonPanelFigure(columnControl, 2);
        ImageButton addBeforeButton = new ImageButton(ADD_IMAGE);
        addToolTip(addBeforeButton, "Add " + itemText + " Before");
        addBeforePanel.add(addBeforeButton);
        addBeforeButton.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent event) {
            // The model cell is read at click time from the GridCell, not captured when the figure
            // is built.
            GridControlEditPart.this.add(columnControl, true, control.cell.getModelCell());
          }
        });
        ImageButton deleteButton = new ImageButton(DELETE_IMAGE);
        addToolTip(deleteButton, "Remove " + itemText);
        deletePanel.add(deleteButton);
        deleteButton.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent event) {
            GridControlEditPart.this.remove(columnControl, control.cell.getModelCell());
          }
        });
        // Only the control for the last row or column gets an add-after button. Others leave the
        // third panel empty so the equal-width layout still holds.
        if (control.type.isLastControl()) {
          ImageButton addAfterButton = new ImageButton(ADD_IMAGE);
          addToolTip(addAfterButton, "Add " + itemText + " After");
          addAfterPanel.add(addAfterButton);
          addAfterButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
              GridControlEditPart.this.add(columnControl, false, control.cell.getModelCell());
            }
          });
        }
      }
    }

    /**
     * For column controls horizontal is true, so buttons flow left to right; row controls flow top
     * to bottom.
     */
    private Figure addButtonPanelFigure(boolean horizontal, int alignment) {
      Figure panel = new Figure();
      FlowLayout layout = new FlowLayout(horizontal);
      layout.setMajorAlignment(alignment);
      panel.setLayoutManager(layout);
      add(panel, new GridData(GridData.FILL, GridData.FILL, true, true));
      return panel;
    }

    /**
     * Wraps the tooltip text in a label with a 2 px margin, matching the tooltips in
     * CustomLocationEditPart.
     */
    private void addToolTip(ImageButton button, String text) {
      Label toolTip = new Label(text);
      toolTip.setBorder(BorderProvider.getMarginBorder(2));
      button.setToolTip(toolTip);
    }
  }

}
