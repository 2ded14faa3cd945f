/*
 * Base class for the propagation view's switchable form parts, holding the current model page, the
 * menu check action and the shared managed form whose body uses a stack layout. setCurrentPage
 * stores the page and then notifies the subclass through pageChanged. setVisible puts the
 * subclass's control on top of the stack and syncs the action's checked state. Subclasses supply
 * the control and can ask the owning PropagationPart to switch to another part by id.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.ide.model.IGenericPage;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

@SuppressWarnings("rawtypes")
public abstract class AbstractPropagationFormPart
  extends AbstractFormPart
  implements IPropagationFormPart {
  
  private PropagationPart propagationPart;
  
  private IGenericPage page;
  private ManagedForm mform;
  private IAction action;
  
  public AbstractPropagationFormPart(ManagedForm mform, 
      PropagationPart propagationPart) {
    this.mform = mform;
    this.propagationPart = propagationPart;
  }

  public final void setAction(IAction action) {
    this.action = action;
  }
  
  public final void setCurrentPage(IGenericPage page) {
    this.page = page;
    pageChanged(page);
  }
  
  protected IGenericPage getCurrentPage() {
    return page;
  }
  
  protected abstract void pageChanged(IGenericPage page);
  
  /**
   * Only showing a part touches the layout, and the cast requires the body to carry a StackLayout.
   * Hiding just unchecks the action, because the next part shown replaces the top control.
   * markStale flags this part so that the owning form refreshes it after the flip.
   */
  @SuppressWarnings("unchecked")
  public final void setVisible(boolean visible) {
    if(visible) {
      Composite body = mform.getForm().getBody();
      ((StackLayout)body.getLayout()).topControl = getControl();
      body.layout();
      markStale();
    }
    setActionEnabled(visible);
  }

  protected void setActionEnabled(boolean visible) {
    if(action != null) {
      action.setChecked(visible);
    }
  }

  protected abstract Control getControl();
  
  protected Composite createGridComposite(Section section, int numCols, FormToolkit toolkit) {
    Composite client      = toolkit.createComposite(section);
    GridLayout layout     = new GridLayout();
    layout.marginWidth    = 4;
    layout.marginHeight   = 4;
    layout.numColumns     = numCols;
    client.setLayout(layout);
    section.setClient(client);
    toolkit.paintBordersFor(client);
    return client;
  }

  protected void showFormPart(String formPartId) {
    propagationPart.showPart(formPartId);
  }
  
}
