/*
 * Extra palette category labelled CydeRex Store ... that offers an InstallUnitFromStoreAction
 * bound to the graph editor given to the constructor. The constructor creates that action once and
 * sets its text, description and store image. Each call to createEntry then builds a new
 * RunActionToolEntry from the action's text and image.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.tools.RunActionToolEntry;
import com.cyderex.ide.store.ui.graphics.StoreImage;
import com.cyderex.ide.ui.actions.InstallUnitFromStoreAction;

import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.action.IAction;

final class InstallUnitFromStoreCategoryInfo extends IMFDynamicPaletteHandler.DynamicExtraCategoryInfo {

  private final static String LABEL = "CydeRex Store ...";
  private final IAction action;

  public InstallUnitFromStoreCategoryInfo(final MFGraphEditor graphEditor){
    super(LABEL);
    
    this.action = new InstallUnitFromStoreAction(graphEditor);
    this.action.setText(LABEL);
    this.action.setDescription(LABEL);
    this.action.setImageDescriptor(StoreImage.STORE.getDescriptor());
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ToolEntry createEntry() {
    final ToolEntry entry = new RunActionToolEntry(action.getText(), action.getImageDescriptor());
    // Every entry created stores the same action instance under the action tool property.
    entry.setToolProperty("action", action);
    return entry;
  }
  
}
