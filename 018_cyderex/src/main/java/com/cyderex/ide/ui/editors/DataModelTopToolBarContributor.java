/*
 * Adds a single connection-filter toggle button to the top toolbar of a data model graph editor,
 * and only when AlphaFigureManager.ENABLED_F2987 is set. getColumns and doAppendCustomButtons both
 * read that flag, so the column count stays in step with the controls that get created. The button
 * and its menu action point at each other: the action goes into the caller's menuActions set and
 * gets the button's control. Running the nested action switches the active flag and both the
 * incoming and outgoing filters together.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.GraphToolBarGenericButton;
import com.cyderex.commons.mf.ui.editors.GraphToolBarSeparator;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AbstractFilterMenuAction;
import com.cyderex.ide.ui.actions.ActiveConnectionFiltersMenuAction;

import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DataModelTopToolBarContributor extends AbstractWebMLTopToolBarContributor {

  /**
   * @param graphEditor
   * the graphEditor to set
   */
  public DataModelTopToolBarContributor(final MFGraphEditor graphEditor) {
    super(graphEditor);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int getColumns() {
    // The count matches doAppendCustomButtons: 0 when it adds nothing, 2 when it adds the button
    // and the trailing separator.
    return ! AlphaFigureManager.ENABLED_F2987 ? 0 : 2;
  }
  
  
  

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doAppendCustomButtons(final Set<AbstractFilterMenuAction> menuActions, final Composite toolBar, final int widthHint, final int heightHint) {
    if (!AlphaFigureManager.ENABLED_F2987) {
      return;
    }

    // The nested action below replaces the default toggle behaviour so that all filters turn on or
    // off together.
    AbstractFilterMenuAction activeConnectionFiltersMenuAction = new ActiveDataModelConnectionFiltersMenuAction(this);
    menuActions.add(activeConnectionFiltersMenuAction);

    // The anonymous subclass only overrides the image, which is the all-filters connection icon.
    GraphToolBarGenericButton actionBtn = new AbstractToolBarFilterButton(ActiveConnectionFiltersMenuAction.ID, toolBar, activeConnectionFiltersMenuAction,
        getGraphEditor(), false) {
      @Override
      public ImageDescriptor getImageDescriptor() {
        return WebMLImages.getDescriptor(WebMLImages.Key.CONNECTIONS_ALL_FILTERS);
      }
    };

    // The button is sized from the width and height hints that the caller passes in.
    GridData actionGridData = new GridData();
    actionGridData.widthHint = widthHint;
    actionGridData.heightHint = heightHint;

    Control selectButtonCtrl = actionBtn.getControl();
    selectButtonCtrl.setLayoutData(actionGridData);
    // The action keeps the button's control, and the caller's set keeps the action.
    activeConnectionFiltersMenuAction.setButtonControl(selectButtonCtrl);

    // final separator
    new GraphToolBarSeparator(toolBar, true, heightHint, 1, 1, false);
  }
  
  
  /**
   * Filter action for the data model toolbar that toggles all connection filters as one switch.
   */
  private static final class ActiveDataModelConnectionFiltersMenuAction extends ActiveConnectionFiltersMenuAction {
    public ActiveDataModelConnectionFiltersMenuAction(final ITopToolBarContributor helper) {
      super(helper);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doRun() {
      AlphaConnectionFilterManager filterManager = getFilterManager();
      // The new state is the inverse of the current active flag: an active filter becomes false
      // everywhere, an inactive one becomes true everywhere.
      final boolean newState = !filterManager.isActiveFilter();

      // The order of the setters differs between the branches. When switching on, both directions
      // are set before the filter is marked active; when switching off, the active flag is cleared
      // first.
      if (newState) {
        // Activate all
        filterManager.setShowIncomingFilter(newState);
        filterManager.setShowOutgoingFilter(newState);
        filterManager.setActiveFilter(newState);
      } else {
        // Deactivate all when it is active
        filterManager.setActiveFilter(newState);
        filterManager.setShowIncomingFilter(newState);
        filterManager.setShowOutgoingFilter(newState);
      }
    }
  }
}
