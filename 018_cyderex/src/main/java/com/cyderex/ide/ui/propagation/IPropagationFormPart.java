/*
 * Contract for a form part that PropagationPart registers by id and shows in its menu by title.
 * The owner feeds it the selected model page, shows or hides it, and relays selection listeners to
 * it.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.ide.model.IGenericPage;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.ui.forms.IFormPart;

public interface IPropagationFormPart extends IFormPart {

  public String getId();

  public String getTitle();

  public void setCurrentPage(IGenericPage page); 
  
  public void setAction(IAction action);
  
  public void setVisible(boolean visible);

  public void addSelectionChangedListener(ISelectionChangedListener listener);
  
  public void removeSelectionChangedListener(ISelectionChangedListener listener);

  public void dispose();
  
}
