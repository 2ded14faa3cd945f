/*
 * Orders an entity's attribute children in a diagram and refuses move commands when the parent
 * element's gr:hideAttributes value is "true".
 */
package com.cyderex.ide.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editpolicies.MFOrderedLayoutEditPolicy;
import com.cyderex.ide.model.IAttribute;

import java.util.List;

import org.apache.commons.collections.Predicate;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;

public class EntityFlowLayout extends MFOrderedLayoutEditPolicy {

  
  /**
   * Only children that are model attributes take part in the ordering; other kinds of child are
   * left out of it.
   */
  private final static Predicate FILTER = new Predicate() {
    
    public boolean evaluate(Object object) {
      return object instanceof IAttribute;
    }
  };


  public EntityFlowLayout() {
    super(FILTER, "attributeOrder", "Change Attribute Order");
  }
  
  
  @Override
  protected Command createMoveChildCommand(List<EditPart> editParts, EditPart after, Predicate childrenFilter) {
    
    EditPart parent = editParts.get(0).getParent();
    IMFElement parentModel = (IMFElement) parent.getModel();
    
    // Moves are handed to the superclass only when the parent has a model and its
    // gr:hideAttributes value is not "true"; otherwise null is returned, so no move command is
    // produced.
    if (parentModel != null && ! parentModel.valueOf("gr:hideAttributes").equals("true")) {
      return super.createMoveChildCommand(editParts, after, childrenFilter);
    }
    return null;
    
  }
}
