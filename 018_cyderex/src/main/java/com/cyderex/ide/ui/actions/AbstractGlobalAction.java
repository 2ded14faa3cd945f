/*
 * Base for global actions that work on the selection of the active multi-page editor. It reads
 * that selection, takes the web project and command stack from the selected model elements, and
 * enables itself only for an editable project while one of four workbench parts is active. As a
 * window action delegate, init stores the window that calculateEnabled reads, and run and
 * selectionChanged forward to run and refresh.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.views.GridView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.properties.PropertySheet;

public abstract class AbstractGlobalAction extends MFWorkbenchPartAction
    implements IWorkbenchWindowActionDelegate {

  /**
   * Checked by exact class, so subclasses of these parts do not enable the action.
   */
  private final static Set<Class> VALID_PARTS = new HashSet<Class>();
  static {
    VALID_PARTS.add(WebProjectEditor.class);
    VALID_PARTS.add(GridView.class);
    VALID_PARTS.add(ContentOutline.class);
    VALID_PARTS.add(PropertySheet.class);
  }

  /**
   * Set by init and cleared by dispose; calculateEnabled dereferences it, so it must run after
   * init and before dispose.
   */
  private IWorkbenchWindow window;

  public AbstractGlobalAction() {
    super(null);
  }

  /**
   * Returns the active editor's selection when it is a non-empty structured selection, otherwise
   * null. Any failure, such as no active page or an active editor that is not an MFMultiEditor, is
   * swallowed and gives null.
   */
  protected final IStructuredSelection getCurrentSelection() {
    ISelection selection = null;
    try {
      MFMultiEditor multiEditor =
          (MFMultiEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
              .getActivePage().getActiveEditor();
      if (multiEditor != null) {
        selection = multiEditor.getSite().getSelectionProvider().getSelection();
      }
    }
    catch (Throwable e) {
      // nothing to do here
    }

    if (selection instanceof IStructuredSelection
        && !((IStructuredSelection) selection).isEmpty()) {
      return (IStructuredSelection) selection;
    }
    return null;
  }

  /**
   * Returns the web project of the first selected WebML element that has one, or null.
   */
  protected final IWebProject getWebProject() {
    IStructuredSelection selection = getCurrentSelection();
    List<IMFElement> elems = SelectionHelper
        .getModelElements(selection, false);
    if (elems != null && !elems.isEmpty()) {
      for (IMFElement elem : elems) {
        if (elem instanceof IWebMLElement) {
          IWebProject webPrj = ((IWebMLElement) elem).getWebProject();
          if (webPrj != null)
            return webPrj;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first non-null command stack among the edit domains of the selected elements, in
   * selection order, or null.
   */
  protected final CommandStack getCommandStack() {
    IStructuredSelection selection = getCurrentSelection();
    List<IMFElement> elems = SelectionHelper
        .getModelElements(selection, false);
    if (elems != null && !elems.isEmpty()) {
      Iterator iterator = elems.iterator();
      while (iterator.hasNext()) {
        IMFElement elem = (IMFElement) iterator.next();
        CommandStack cmdStack = MFUIPlugin.getDefault().getEditDomain(elem)
            .getCommandStack();
        if (cmdStack != null) {
          return cmdStack;
        }
      }
    }
    return null;
  }

  public final void init(IWorkbenchWindow window) {
    this.window = window;
  }

  public final IWorkbenchWindow getWindow() {
    return window;
  }

  public void dispose() {
    window = null;
  }

  /**
   * Delegate entry point: the proxy action is ignored and this action runs itself.
   */
  public final void run(IAction action) {
    run();
  }

  /**
   * The selection passed in is not used; refresh recomputes enablement from the active editor.
   */
  public final void selectionChanged(IAction action, ISelection selection) {
    refresh();
  }

  protected final boolean isEnabledFor(IWorkbenchPart activePart) {
    if (activePart != null) {
      if (VALID_PARTS.contains(activePart.getClass())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The project must be editable first; after that, enablement depends on the window's active
   * part.
   */
  protected boolean calculateEnabled() {
    if (!MFMultiEditor.isEditableProject(getWebProject())) {
      return false;
    }
    return isEnabledFor(window.getActivePage().getActivePart());
  }
}
