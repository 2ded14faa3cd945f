/*
 * Placeholder form part shown when no page is selected; its control is an empty composite with the
 * inactive background colour. Page changes, selection listeners and dispose are no-ops, so it
 * never notifies any listener.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.ide.model.IGenericPage;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class MessageFormPart
  extends AbstractPropagationFormPart
  implements IPropagationFormPart {

  private Composite container;
  
  public MessageFormPart(ManagedForm mform, PropagationPart propagationPart) {
    super(mform, propagationPart);
    FormToolkit toolkit = mform.getToolkit();
    // The composite is created as a child of the form body, so the body's stack layout can make it
    // the top control.
    container = toolkit.createComposite(mform.getForm().getBody());
    container.setLayout(new FillLayout());
    container.setBackground(toolkit.getColors()
        .getInactiveBackground());
  }
  
  @Override
  public String getId() {
    return IPropagationConstants.MESSAGE_PART;
  }

  @Override
  public String getTitle() {
    return "Page Not Selected";
  }

  @Override
  public Composite getControl() {
    return container;
  }

  @Override
protected void pageChanged(IGenericPage page) {
  }

  @Override
public void addSelectionChangedListener(ISelectionChangedListener listener) {
  }

  @Override
public void removeSelectionChangedListener(ISelectionChangedListener listener) {
  }

  @Override
public void dispose() {
  }

}
