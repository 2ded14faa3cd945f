/*
 * Propagation view page tied to one web project editor. It installs the editor's undo, redo,
 * select-all, delete, save, print and global actions as the view's handlers, and listens to the
 * editor's command stack and to model changes. It also acts as its site's selection provider.
 * Selections flow both ways through the inner synchronizer: an edit part selected in the editor
 * picks the top-level page shown in the propagation part, and elements selected in the form parts
 * are selected in the matching graph editor. A shared syncing flag stops each direction from
 * echoing into the other.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.gef.ui.actions.SaveAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.Page;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class PropagationViewPage 
  extends Page
  implements IAdaptable, ISelectionProvider, IMFElementChangedListener, CommandStackListener {
  
  private WebProjectEditor webProjectEditor;
  
  private IWebProject webProject;
  private IGenericPage modelPage;
  
  private PropagationPart propagationPart;
  
  private PropagationSelectionSynchronizer selectionSynchronizer;
  
  private ActionRegistry actionRegistry;

  private FormToolkit toolkit;
  
  public PropagationViewPage(WebProjectEditor editor) {
    this.webProjectEditor = editor;
    this.webProject = (IWebProject)editor.getInputModel();
  }

  @Override
  public void init(IPageSite pageSite) {
    super.init(pageSite);
    // The synchronizer and propagation part must exist before createControl uses them, and the
    // part receives the action bars it adds its menu actions to.
    selectionSynchronizer = new PropagationSelectionSynchronizer();
    propagationPart = new PropagationPart();
    propagationPart.init(pageSite.getActionBars());
    getCommandStack().addCommandStackListener(this);
    initActions(pageSite);
    pageSite.setSelectionProvider(this);
    MFRegistry.getOperationManager("webml").addElementChangedListener(this);
  }

  // Each action is installed as a global handler under its own id so that the view's commands act
  // on the editor. Every selection-based action is then pointed at this page as its selection
  // provider.
  private void initActions(IPageSite pageSite) {
    ActionRegistry actionRegistry = getActionRegistry();
    
    actionRegistry.registerAction(new UndoAction(webProjectEditor));
    actionRegistry.registerAction(new RedoAction(webProjectEditor));
    actionRegistry.registerAction(new SelectAllAction(webProjectEditor));
    actionRegistry.registerAction(new ConfirmDeleteAction(webProjectEditor, null));
    actionRegistry.registerAction(new SaveAction(webProjectEditor));
    
    actionRegistry.registerAction(webProjectEditor.createPrintAction(webProjectEditor));
    
    for(IAction action : webProjectEditor.createGlobalActionHandlers(webProjectEditor)) {
      actionRegistry.registerAction(action);
    }
    
    IActionBars bars = pageSite.getActionBars();
    for(Iterator i = actionRegistry.getActions(); i.hasNext(); ) {
      IAction action = (IAction)i.next();
      bars.setGlobalActionHandler(action.getId(), action);
    }
    bars.updateActionBars();
    
    for(Iterator i = actionRegistry.getActions(); i.hasNext(); ) {
      IAction action = (IAction)i.next();
      if(action instanceof SelectionAction) {
        ((SelectionAction)action).setSelectionProvider(this);
      }
    }
  }

  // Requires init to have run. The message part is shown first because no page is selected yet,
  // and the synchronizer then listens to every form part.
  public void createControl(Composite parent) {
    toolkit = new FormToolkit(parent.getDisplay());
    toolkit.getColors().initializeSectionToolBarColors();
    propagationPart.createControl(parent, toolkit);
    propagationPart.showPart(IPropagationConstants.MESSAGE_PART);
    propagationPart.addSelectionChangedListener(selectionSynchronizer);
  }

  @Override
  public void setFocus() {
    if(getControl() != null) {
      getControl().setFocus();
    }
  }
  
  protected ActionRegistry getActionRegistry() {
    if(actionRegistry == null) {
      actionRegistry = new ActionRegistry();
    }
    return actionRegistry;
  }
  
  public Object getAdapter(Class adapter) {
    return null;
  }

  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    propagationPart.addSelectionChangedListener(listener);
  }

  public ISelection getSelection() {
    return null;
  }

  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    propagationPart.removeSelectionChangedListener(listener);
  }

  public void setSelection(ISelection selection) {
    //NOP
  }

  public void updateSelectedElements(IStructuredSelection sel) {
    selectionSynchronizer.updateSelectedElements(sel);
  }
  
  public Control getControl() {
    return propagationPart.getControl();
  }

  /*
   * Returns the nearest ancestor page placed directly in an area, module or site view.
   */
  private IGenericPage getTopAncestorPage(IMFElement elem) {
    // The walk starts at elem itself. For an element in a page nested inside another page, the
    // inner page is skipped because its parent is a page, and the outer page whose parent is an
    // area, module or site view is returned. Null is returned if no such page exists.
    while(elem != null) {
      if(elem instanceof IGenericPage) {
        IMFElement parent = elem.getParentElement();
        if(parent instanceof IArea ||
            parent instanceof IHybridModule ||
            parent instanceof ISiteView) {
          return (IGenericPage)elem;
        }
      }
      elem = elem.getParentElement();
    }
    return null;
  }

  // On a change affecting this project, the parts are reloaded with the same page. syncing is
  // raised meanwhile so that selection events fired during the reload are not pushed into the
  // editor, and finally clears it even if the reload throws.
  public void elementChanged(MFElementChangedEvent event) {
    if(event.isRootAffected(webProject)) {
      selectionSynchronizer.syncing = true;
      try {
        propagationPart.setCurrentPage(modelPage);
      }
      finally {
        selectionSynchronizer.syncing = false; 
      }
    }
  }
  
  private CommandStack getCommandStack() {
    return (CommandStack)webProjectEditor.getAdapter(CommandStack.class);
  }
  
  // Undo and redo availability follows the command stack, so both are updated on every change; the
  // casts expect the UpdateAction instances registered in initActions.
  public void commandStackChanged(EventObject event) {
    ((UpdateAction)getActionRegistry().getAction(ActionFactory.UNDO.getId())).update();
    ((UpdateAction)getActionRegistry().getAction(ActionFactory.REDO.getId())).update();
  }
  
  private void updateSelectionActions() {
    ActionRegistry actionRegistry = getActionRegistry();
    for(Iterator i = actionRegistry.getActions(); i.hasNext(); ) {
      IAction action = (IAction)i.next();
      if(action instanceof UpdateAction) {
        ((UpdateAction)action).update();
      }
    }
  }

  // Listeners are removed first so that no callbacks arrive during teardown. The propagation part,
  // which owns the form, is disposed after super.dispose, and the toolkit is disposed last.
  public void dispose() {
    propagationPart.removeSelectionChangedListener(selectionSynchronizer);
    getCommandStack().removeCommandStackListener(this);
    MFRegistry.getOperationManager("webml").removeElementChangedListener(this);
    modelPage = null;
    webProject = null;
    if(actionRegistry != null) {
      actionRegistry.dispose();
    }
    super.dispose();
    if(propagationPart != null) {
      propagationPart.dispose();
      propagationPart = null;
    }
    if(toolkit != null) {
      toolkit.dispose();
      toolkit = null;
    }
  }
  
  private final class PropagationSelectionSynchronizer implements ISelectionChangedListener {

    /**
     * Raised while either direction is being applied, so the handler for the other direction
     * returns at once instead of looping.
     */
    private boolean syncing = false;
    
    public boolean isSyncing() {
      return syncing;
    }

    /**
     * Maps a form-part selection to graph edit parts. Each element is looked up in the edit part
     * registry of the editor for the page's site view, elements without an edit part are dropped,
     * and the view is scrolled only when exactly one edit part matches. Ignored while no page is
     * current or a sync is running.
     */
    public void selectionChanged(SelectionChangedEvent event) {
      if(modelPage == null || syncing) {
        return;
      }
      try {
        syncing = true;
        List<IMFElement> selectedElems = getModelElements(event.getSelection(), false);
        // The ancestor::SiteView query finds the site view containing the page; if no editor
        // matches, the graph is left alone but actions are still updated.
        MFGraphEditor graphEditor = webProjectEditor.getEditor(
            modelPage.selectSingleElement("ancestor::SiteView"));
        if(graphEditor != null) {
          GraphicalViewer graphicalViewer = (GraphicalViewer)graphEditor.getAdapter(GraphicalViewer.class);
          Map editPartRegistry = graphicalViewer.getEditPartRegistry();
          List<EditPart> newEditParts = new ArrayList<EditPart>(selectedElems.size());
          for(IMFElement selectedElem : selectedElems) {
            Object newEditPart = editPartRegistry.get(selectedElem);
            if(newEditPart != null) {
              newEditParts.add((EditPart)newEditPart);
            }
          }
          graphicalViewer.setSelection(new StructuredSelection(newEditParts));
          if(newEditParts.size() == 1) {
            graphicalViewer.reveal(newEditParts.get(0));
          }
        }
        updateSelectionActions();
      }
      finally {
        syncing = false;
      }
    }

    /**
     * Keeps model elements as they are, unwraps the link of each association that has one, and
     * drops anything else; a non-structured selection gives an empty list.
     */
    private List<IMFElement> getModelElements(ISelection selection, boolean useRoot) {
      if(!(selection instanceof IStructuredSelection)) {
        return Collections.emptyList();
      }
      IStructuredSelection structuredSelection = (IStructuredSelection)selection;
      List selectedObjects = structuredSelection.toList();
      List<IMFElement> modelElems = new ArrayList<IMFElement>(selectedObjects.size());
      for(Iterator i = selectedObjects.iterator(); i.hasNext(); ) {
        Object selectedObject = i.next();
        if(selectedObject instanceof IMFElement) {
          modelElems.add((IMFElement)selectedObject);
        }
        else if(selectedObject instanceof LinkSequenceAssociation) {
          LinkSequenceAssociation assoc = (LinkSequenceAssociation)selectedObject;
          if(assoc.getLink() != null) {
            modelElems.add(assoc.getLink());
          }
        }
      }
      return modelElems;
    }

    /**
     * Only the first selected item counts, and only if it is an edit part whose model is a WebML
     * element. Selecting an element inside a page nested in another page makes the outer top-level
     * page current. An element under no such page yields null, which shows the message part. Parts
     * reload only when the page changes, and the early returns still pass through finally to clear
     * syncing.
     */
    public void updateSelectedElements(IStructuredSelection sel) {
      if(syncing) {
        return;
      }
      try {
        syncing = true;
        
        if(!(sel.getFirstElement() instanceof EditPart)) {
          return;
        }
        
        EditPart firstEditPart = (EditPart)sel.getFirstElement();
        
        if(!(firstEditPart.getModel() instanceof IWebMLElement)) {
          return;
        }
        
        IGenericPage page = getTopAncestorPage((IWebMLElement)firstEditPart.getModel());

        if(page != modelPage) {
          modelPage = page;
          propagationPart.setCurrentPage(page);
        }
        
        updateSelectionActions();
      }
      finally {
        syncing = false;
      }
    }

  }

}
