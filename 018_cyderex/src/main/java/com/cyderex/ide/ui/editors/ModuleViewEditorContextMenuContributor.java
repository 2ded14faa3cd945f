package com.cyderex.ide.ui.editors;

import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.ui.IWorkbenchPart;

/**
 * {@link AbstractSiteViewEditorContextMenuContributor} for the {@link IModuleView} editor.
 */
public final class ModuleViewEditorContextMenuContributor extends AbstractSiteViewEditorContextMenuContributor {

  /**
   * @param workbenchPart the workbech part
   */
  public ModuleViewEditorContextMenuContributor(final IWorkbenchPart workbenchPart) {
    super(workbenchPart);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean accept(IUnitType ut) {
    // Only unit types enabled for the ModuleView view type are accepted.
    return ut.isEnabledForViewType("ModuleView");
  }
}
