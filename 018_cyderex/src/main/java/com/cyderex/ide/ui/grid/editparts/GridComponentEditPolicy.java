/*
 * Builds the delete command for grid selections. Each model public type maps to a predicate that
 * decides whether elements of that type may be deleted. A delete request gives one DeleteCommand
 * covering every selected element, but only if each one passes its predicate. Otherwise it returns
 * null and nothing is deleted. Only the policy whose host is the first selected part builds the
 * command, so a multi-selection yields one command rather than one per part.
 */
package com.cyderex.ide.ui.grid.editparts;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.PredicateUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

public final class GridComponentEditPolicy extends ComponentEditPolicy {

  /**
   * Keyed by exact public type, as returned by getPublicType. Every element offered for deletion
   * must have its type listed here, because the lookup result is used without a null check.
   */
  private static final Map<Class, Predicate> PREDICATES = new HashMap<Class, Predicate>();

  static {
    PREDICATES.put(ICustomLocation.class, PredicateUtils.truePredicate());
    PREDICATES.put(IContentUnits.class, PredicateUtils.falsePredicate());
    PREDICATES.put(ICell.class, PredicateUtils.falsePredicate());
    PREDICATES.put(ISubPage.class, PredicateUtils.truePredicate());
    PREDICATES.put(ILayoutAttribute.class, PredicateUtils.truePredicate());
    PREDICATES.put(ILayoutField.class, PredicateUtils.truePredicate());
    PREDICATES.put(ILayoutLink.class, PredicateUtils.truePredicate());
    PREDICATES.put(ILayoutUnit.class, PredicateUtils.truePredicate());
    PREDICATES.put(IContentModule.class, PredicateUtils.falsePredicate());
    PREDICATES.put(IPage.class, PredicateUtils.falsePredicate());
    PREDICATES.put(IMasterPage.class, PredicateUtils.falsePredicate());
    // Grids placed directly in a page or content module are structural and cannot be deleted;
    // grids under any other parent can.
    PREDICATES.put(IGrid.class, new Predicate() {

      public boolean evaluate(Object object) {
        IGrid grid = (IGrid) object;
        IMFElement parent = grid.getParentElement();
        if (parent instanceof IPage || parent instanceof IContentModule) {
          return false;
        }
        return true;
      }
    });
  }
  
  @Override
  protected Command createDeleteCommand(GroupRequest request) {
    List editParts = request.getEditParts();
    // The request lists every selected part. Only the first part's policy answers, and the others
    // return null, so the selection gets one command.
    if (editParts.get(0) == getHost()) {
      List<IMFElement> modelElems = new ArrayList<IMFElement>(editParts.size());
      for (Iterator i = editParts.iterator(); i.hasNext();) {
        EditPart editPart = (EditPart) i.next();
        IMFElement elem = (IMFElement) editPart.getModel();
        // A single rejected element blocks the whole selection. For example, selecting a layout
        // unit together with a cell returns null because cells map to the false predicate.
        if (!PREDICATES.get(elem.getPublicType()).evaluate(elem)) {
          return null;
        }
        modelElems.add(elem);
      }
      return new DeleteCommand(modelElems);
    }
    return null;
  }
}
