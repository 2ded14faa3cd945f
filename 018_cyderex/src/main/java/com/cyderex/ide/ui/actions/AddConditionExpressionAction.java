/*
 * Adds a condition expression under a web model, page, master page or content module.
 * calculateEnabled decides the target and stores it in the element field; run later reads that
 * field. run must therefore follow an enablement check, because the field holds the last computed
 * target.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;
import com.cyderex.ide.ui.editors.ModuleViewSelectionHandler;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddConditionExpressionAction extends AbstractGridAction {

  /**
   * Matched against getPublicType() with equals semantics, so only these exact public types
   * qualify, not their subtypes.
   */
  private static final Set<Class<? extends IMFElement>> AVAILABLE_CLASSES = new HashSet<Class<? extends IMFElement>>();

  static {
    AVAILABLE_CLASSES.add(IWebModel.class);
    AVAILABLE_CLASSES.add(IPage.class);
    AVAILABLE_CLASSES.add(IMasterPage.class);
    AVAILABLE_CLASSES.add(IContentModule.class);
  }

  /**
   * The target chosen by calculateEnabled, or null when the action is disabled. run does nothing
   * while it is null.
   */
  private IMFElement element;

  public AddConditionExpressionAction(final IWorkbenchPart workbenchPart) {
    super(workbenchPart);
  }

  @Override
  protected final boolean calculateEnabled() {
    // The action stays disabled while a module view is the root model, before any selection is
    // examined.
    if (ModuleViewSelectionHandler.isModuleViewAsRootModel()) {
      return false;
    }
    // Clearing first means a rejected selection cannot leave a stale target from an earlier check.
    element = null;
    final IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
    if (model == null) {
      return false;
    }
    // Selecting a project redirects the target to its web model. For example, a selected project P
    // yields element = P.getWebModel().
    if (model.getPublicType() == IWebProject.class) {
      element = ((IWebProject) model).getWebModel();
      return true;
    }
    if (!AVAILABLE_CLASSES.contains(model.getPublicType())) {
      return false;
    }
    // A page qualifies only if it is its own top-level abstract page, so nested pages are
    // rejected.
    if (model instanceof IPage
        && model != WebModelHelper.getTopLevelAbstractPageWithoutContentPageTest(model)) {
      return false;
    }
    element = model;
    return true;
  }

  @Override
  public void run() {
    if (element == null) {
      return;
    }

    final AddGenericElementCommand cmd = new AddGenericElementCommand(element, IConditionExpression.class) {

      @Override
      protected String generateName(final IMFElement newElement, final int index) {
        // Names follow the index, so index 3 gives "Condition 3".
        return new StringBuilder("Condition ").append(index).toString();
      }
    };
    // Graph editors bind the command directly; other parts go through updateEditPartViewer
    // instead.
    if (getWorkbenchPart() instanceof MFGraphEditor) {
      cmd.setEditor((MFGraphEditor) getWorkbenchPart());
    } else {
      updateEditPartViewer(cmd);
    }
    getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
  }
}
