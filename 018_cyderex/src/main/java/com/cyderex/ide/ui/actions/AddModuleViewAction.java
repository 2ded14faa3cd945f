/*
 * Adds a module view by means of a wizard. The constructor sets the id, text, description and
 * icon, and createWebViewWizard supplies the NewModuleViewWizard for the given project editor.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.wizards.NewModuleViewWizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class AddModuleViewAction.
 */
public class AddModuleViewAction extends AbstractAddWebViewAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddModuleViewAction(final IWorkbenchPart editor) {
    super(editor);
    // The id is the class name, so each subclass of this action has its own distinct id.
    setId(getClass().getName());
    setText("Add Module View");
    setDescription("Add Module View");
    setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_MODULE_VIEW_WIZ));
  }

  @Override
  public IWizard createWebViewWizard(WebProjectEditor editor) {
    return new NewModuleViewWizard(editor);
  }
}
