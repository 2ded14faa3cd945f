/*
 * Owns the managed form behind the propagation view and switches among its form parts on a
 * stack-layout body, with one part visible at a time. init must receive the action bars before
 * createControl, which builds the form, registers the parts by id and adds a check-box menu action
 * for the two non-message parts. setCurrentPage hands the selected model page to every part and
 * picks which part shows. showPart and flipParts do the switch, refresh stale parts and toggle the
 * menu actions. Selection listeners are passed on to all parts.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.ide.model.IGenericPage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class PropagationPart 
  implements IPropagationConstants {

  private ManagedForm mform;
  private IActionBars actionBars;
  
  private IPropagationFormPart currentFormPart;
  private Map<String, IPropagationFormPart> formParts;
  
  public PropagationPart() {
  }
  
  public void init(IActionBars actionBars) {
    this.actionBars = actionBars;
  }
  
  public void createControl(Composite parent, FormToolkit toolkit) {
    ScrolledForm form = toolkit.createScrolledForm(parent);
    // The parts share this one body; AbstractPropagationFormPart.setVisible casts its layout to
    // StackLayout.
    form.getBody().setLayout(new StackLayout());
    mform = new ManagedForm(toolkit, form);
    defineParts();
    // Actions come after the parts because addFormPartAction looks each part up by id.
    makeActions();
  }
  
  public Control getControl() {
    return mform.getForm();
  }
  
  private void defineParts() {
    formParts = new HashMap<String, IPropagationFormPart>(2);
    IPropagationFormPart messagePart = new MessageFormPart(mform, this);
    formParts.put(messagePart.getId(), messagePart);
    mform.addPart(messagePart);
    
    IPropagationFormPart linkSequencePart = new LinkSequenceFormPart(mform, this);
    formParts.put(linkSequencePart.getId(), linkSequencePart);
    mform.addPart(linkSequencePart);
    
    IPropagationFormPart sequenceAssociationPart = new SequenceAssociationFormPart(mform, this);
    formParts.put(sequenceAssociationPart.getId(), sequenceAssociationPart);
    mform.addPart(sequenceAssociationPart);
  }

  private void makeActions() {
    IMenuManager manager = actionBars.getMenuManager();
    addFormPartAction(manager, LINK_SEQUENCE_PART);
    addFormPartAction(manager, SEQUENCE_ASSOCIATION_PART);
  }
  
  private void addFormPartAction(IMenuManager manager, final String formPartId) {
    IPropagationFormPart formPart = formParts.get(formPartId);
    // An id without a registered part gets no menu entry and no action.
    if(formPart == null) {
      return;
    }
    Action action = new Action(formPartId, IAction.AS_CHECK_BOX) {
      @Override
      public void run() {
        // The switch runs under a busy cursor on the form's display.
        BusyIndicator.showWhile(mform.getForm().getDisplay(),
          new Runnable() {
            @Override
            public void run() {
              showPart(formPartId);
            }
        });
      }
    };
    action.setText(formPart.getTitle());
    manager.add(action);
    formPart.setAction(action);
  }

  /**
   * Every part gets the new page, hidden ones included. A non-null page replaces the message part
   * with the link sequence part but keeps any other part already showing. A null page always falls
   * back to the message part.
   */
  public void setCurrentPage(IGenericPage page) {
    for(IPropagationFormPart formPart : formParts.values()) {
      formPart.setCurrentPage(page);
    }
    if(page != null) {
      if(MESSAGE_PART.equals(currentFormPart.getId())) {
        showPart(LINK_SEQUENCE_PART);
      }
    }
    else {
      showPart(MESSAGE_PART);
    }
  }
  
  /**
   * Returns the part now showing, or null for an unknown id; asking for the part already shown
   * changes nothing.
   */
  public IPropagationFormPart showPart(String formPartId) {
    if(currentFormPart != null && 
        currentFormPart.getId().equals(formPartId)) {
      return currentFormPart;
    }
    IPropagationFormPart formPart = formParts.get(formPartId);
    if(formPart != null) {
      flipParts(currentFormPart, formPart);
      return formPart;
    }
    return null;
  }
  
  /**
   * The old part is hidden first, then the new part becomes the top control and is recorded as
   * current. The parts that setVisible marked stale are then refreshed, and layout and reflow size
   * the new content. Menu actions are disabled only while the message part shows.
   */
  private void flipParts(IPropagationFormPart oldFormPart, IPropagationFormPart newFormPart) {
    if(oldFormPart != null) {
      oldFormPart.setVisible(false);
    }
    mform.getForm().setText(newFormPart.getTitle());
    newFormPart.setVisible(true);
    currentFormPart = newFormPart;
    if(mform.isStale()) {
      mform.refresh();
    }
    mform.getForm().getBody().layout(true);
    mform.reflow(true);
    for(IContributionItem item : actionBars.getMenuManager().getItems()) {
      ((ActionContributionItem)item).getAction().setEnabled(
          !newFormPart.getId().equals(MESSAGE_PART));
    }
    currentFormPart.setFocus();
  }
  
  public void dispose() {
    if(formParts != null) {
      for(IPropagationFormPart formPart : formParts.values()) {
        formPart.dispose();
      }
      formParts = null;
    }
    if(mform != null) {
      mform.dispose();
      mform = null;
    }
  }

  public void setFocus() {
    currentFormPart.setFocus();
  }

  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    for(IPropagationFormPart formPart : formParts.values()) {
      formPart.addSelectionChangedListener(listener);
    }
  }
  
  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    for(IPropagationFormPart formPart : formParts.values()) {
      formPart.removeSelectionChangedListener(listener);
    }
  }
  
}
