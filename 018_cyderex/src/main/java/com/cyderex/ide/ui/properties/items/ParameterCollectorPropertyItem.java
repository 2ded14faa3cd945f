/*
 * Edits an attribute that holds the id of a ParameterCollectorUnit. computeMap and fillMaps find
 * the collector units under an element and record, for each one, the chain of parents up to its
 * site or service view, producing a parent-to-children map plus a list of views. fill uses this
 * map to set the reference automatically when exactly one candidate exists, and the edit dialog
 * shows the same map as a tree, rooted at the map object with the views as its top level. A
 * validator rejects ids that do not resolve or that point into a module, and a go-to action jumps
 * to the referenced unit.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GoToElementByIdRefAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitProperty;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ParameterCollectorPropertyItem extends WebMLIdRefPropertyItem {
  /**
   * Qualified tag name used both to find collector units and to accept a dialog selection.
   */
  private static final String UNIT_TAG = "ParameterCollectorUnit";

  // sets the reference automatically when exactly one parameter collector unit exists
  public void fill(IMFElement element) {
    // An existing non-empty value is never overwritten.
    if (!Strings.isNullOrEmpty(element.valueOf('@' + getAttributeName()))) {
      return;
    }
    Map<IMFElement, Set<IMFElement>> availableUnits = computeMap(element,
      new ArrayList<IMFElement>());
    // The map's keys and values mix views, pages and units, so they are flattened into one set and
    // then filtered down to IUnit elements with the collector tag.
    Set<IMFElement> set = Sets.newHashSet();
    for (Map.Entry<IMFElement, Set<IMFElement>> entry : availableUnits.entrySet()) {
      set.add(entry.getKey());
      set.addAll(entry.getValue());
    }
    for (Iterator<IMFElement> iterator = set.iterator(); iterator.hasNext();) {
      IMFElement elem = iterator.next();
      if (!(elem instanceof IUnit) || !UNIT_TAG.equals(elem.getQName().getQualifiedName())) {
        iterator.remove();
      }
    }
    // With zero candidates or several, the attribute is left unset.
    if (set.size() != 1) {
      return;
    }
    String value = set.iterator().next().valueOf("@id");
    // An empty id on the single candidate raises IllegalArgumentException instead of writing an
    // empty reference.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
    ((MFElement) element).setAttribute(getAttributeName(), value);
  }
  
  /**
   * A null or empty value passes. A non-empty value must resolve to an element that has no parent
   * module; otherwise an error message is returned, and null means valid.
   */
  private static final class ParameterCollectorValidator implements IPropertyValidator {
    public String validate(List<IMFElement> models, IMFElement element, Object commonValue) {
      if ((commonValue != null) && !commonValue.equals("") && (element != null)) {
        IMFElement parameterCollector = element.getElementById(commonValue.toString());
        if (parameterCollector == null) {
          return "The referenced parameter collector unit does not exist";
        }
        if (WebModelHelper.getParentModule(parameterCollector) != null) {
          return "The referenced parameter collector unit cannot be placed within a module";
        }
      }
      return null;
    }
  }
  
  public ParameterCollectorPropertyItem(String attrName, String label,
      int externalEditorsCount) {
    // Sets the dialog prompt, the jump-link text and the collector icon, then installs the
    // validator.
    super(attrName, label, "Choose a Parameter Collector:",
        -1, externalEditorsCount,
        "Jump to Parameter Collector",
        WebMLImages.get(WebMLImages.Key.PARAMETER_COLLECTOR), null);
    setPropertyValidator(new ParameterCollectorValidator());
  }

  public ParameterCollectorPropertyItem(IUnitProperty unitProp,
      int externalEditorsCount) {
    // Same as the other constructor, except that the attribute name and label come from the unit
    // property's "attributeName" entry.
    super(unitProp.get("attributeName"),
        unitProp.getLabel(), "Choose a Parameter Collector:",
        -1, externalEditorsCount,
        "Jump to Parameter Collector",
        WebMLImages.get(WebMLImages.Key.PARAMETER_COLLECTOR), null);
    setPropertyValidator(new ParameterCollectorValidator());
  }

  /**
   * Side effect: views found while walking upward are appended to the given list, and the caller
   * later uses that list as the tree's top level.
   */
  private static final Map<IMFElement, Set<IMFElement>> computeMap(IMFElement elem, List<IMFElement> views) {
    Set<IMFElement> collectorUnits = elem.getElementsByQualifiedName(UNIT_TAG);
    Map<IMFElement, Set<IMFElement>> availableUnits = new HashMap<IMFElement, Set<IMFElement>>();
    fillMaps(collectorUnits, availableUnits, views);
    return availableUnits;
  }
  
  protected void editLinkActivated(ImageHyperlink editLink,
      MFPropertySection propSection) {
    IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
    if (elem == null) {
      return;
    }
    String oldIdRef = elem.valueOf('@' + getAttributeName());
    // A blank reference means there is no current unit, so the tree opens with no initial
    // selection.
    IMFElement currentUnit = StringUtils.isBlank(oldIdRef) ? null : elem.getElementById(oldIdRef);
    final List<IMFElement> views = new ArrayList<IMFElement>();
    final Map<IMFElement, Set<IMFElement>> availableUnits = computeMap(elem, views);
    // The map object itself is the tree input: its children are the views, and any other node's
    // children are its map entry. A node without an entry returns null and is therefore a leaf.
    ITreeContentProvider contentProvider = new ITreeContentProvider() {

      public Object[] getChildren(Object parentElement) {
        if (parentElement == availableUnits) {
          return views.toArray();
        }
        Set<IMFElement> set = availableUnits.get(parentElement);
        if (set == null) {
          return null;
        }
        return new ArrayList<IMFElement>(set).toArray(new IMFElement[0]);
      }

      public Object getParent(Object element) {
        // Module views report the map root as their parent; every other element uses its model
        // parent.
        if (element instanceof IModuleView) {
          return availableUnits;
        }
        if (element instanceof IMFElement) {
          return ((IMFElement) element).getParentElement();
        }
        return null;
      }

      public boolean hasChildren(Object element) {
        Object[] children = getChildren(element);
        if (children != null && children.length > 0) {
          return true;
        }
        return false;
      }

      public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
      }

      public void dispose() {
      }

      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }
    };
    // path from the view down to the current unit, skipping unit container elements
    List<IMFElement> initialSelectionPath = new ArrayList<IMFElement>();
    if (currentUnit != null) {
      // The view is the ancestor whose parent is WebModel; Assert fails if no such ancestor
      // exists.
      final IMFElement currentView = currentUnit
              .selectSingleElement("ancestor::*[parent::WebModel]");
      Assert.isNotNull(currentView, "View not found");
      IMFElement temp = currentUnit;
      // Builds the path root-first by inserting at index 0 and skips unit container elements,
      // matching fillMaps. Example: unit U in ContentUnits C in page P in site view S gives the
      // path [P, U].
      do {
        initialSelectionPath.add(0, temp);
        temp = temp.getParentElement();
        if (temp instanceof IContentUnits || temp instanceof IOperationUnits) {
          temp = temp.getParentElement();
        }
      } while (temp != currentView);
    }
    final  NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(editLink.getShell(),
            getTitleDialog(), getDescriptionDialog(),
            WebMLElementLabelProvider.INSTANCE, contentProvider,
                    availableUnits, initialSelectionPath);
    selDialog.setHelpContextId(new StringBuilder("com.cyderex.ide.ui.").append(
            getClass().getSimpleName()).append("Dialog").toString());

    selDialog.setWidthChars(50);
    selDialog.setAutoExpandLevel(true);
    // OK is allowed only for a single selection whose element has the collector tag, so views and
    // pages cannot be chosen.
    selDialog.setSelectionValidation(new Predicate() {
      public boolean evaluate(Object object) {
        if (object instanceof IStructuredSelection) {
          IStructuredSelection sSel = (IStructuredSelection) object;
          if (sSel != null && sSel.size() == 1 && sSel.getFirstElement() instanceof IWebMLElement) {
            String tag = ((IWebMLElement) sSel.getFirstElement()).getQName().getQualifiedName();
            return UNIT_TAG.equals(tag);
          }
        }
        return false;
      }
    });
    selDialog.setHelpContextId(new StringBuilder("com.cyderex.ide.ui.").append(
            getClass().getSimpleName()).append("Dialog").toString());
    if (selDialog.open() == Dialog.OK) {
        Object[] res = selDialog.getResult();
        // Only the first result is used, and the value changes only when its @id differs from the
        // old one.
        if (res != null && res.length > 0 && res[0] instanceof IMFElement) {
            String newIdRef = ((IMFElement)res[0]).valueOf("@id");
            if (!oldIdRef.equals(newIdRef)) {
              propSection.valueChanged(getAttributeName(), newIdRef,
                  "Change " + getLabelText());
            }
        }
    }
  }

  /**
   * Runs the single-element walk for each collector unit, sharing one map and one views list.
   */
  private static final void fillMaps(Set<IMFElement> collectorUnits, Map<IMFElement, Set<IMFElement>> availableUnits, List<IMFElement> views) {
    for (IMFElement collectorUnit: collectorUnits) {
      fillMaps(collectorUnit, availableUnits, views);
    }
  }
  
  // registers the element under its tree parent and walks up to the enclosing view
  private static void fillMaps(IMFElement element, Map<IMFElement, Set<IMFElement>> availableUnits, List<IMFElement> views) {
    IMFElement parent = null;
    // Units skip their direct container and attach to the grandparent. Site and service views are
    // recorded once in views and end the walk, and any other element attaches to its direct
    // parent.
    if (element instanceof IUnit) {
      parent = element.getParentElement().getParentElement();
    } else if (element instanceof ISiteView || element instanceof IServiceView) {
      if (!views.contains(element)) {
        views.add(element);
      }
    } else {
      parent = element.getParentElement();
    }
    if (parent == null) {
      return;
    }
    // The child set is created on first use. Because repeated walks re-add the same parents, using
    // a set keeps each child listed once.
    Set<IMFElement> siblings = availableUnits.get(parent);
    if (siblings == null) {
      siblings = new HashSet<IMFElement>();
      availableUnits.put(parent, siblings);
    }
    siblings.add(element);
    fillMaps(parent, availableUnits, views);
  }

  @Override
  protected GoToMFElementAction createAction(IWorkbenchPart part,
      IMFElement element) throws IllegalArgumentException, SecurityException,
      InstantiationException, IllegalAccessException,
      InvocationTargetException, NoSuchMethodException {
    // Returns the inner action, bound to this item's attribute name.
    return new GoToParameterCollectorUnitAction(part, element);
  }

  /**
   * Jump action restricted to unit models; for any other model the target XPath is null.
   */
  private final class GoToParameterCollectorUnitAction extends
      GoToElementByIdRefAction {

    public GoToParameterCollectorUnitAction(IWorkbenchPart part) {
      super(part, ParameterCollectorPropertyItem.this.getAttributeName());
    }

    public GoToParameterCollectorUnitAction(IWorkbenchPart part,
        IMFElement element) {
      super(part, element, ParameterCollectorPropertyItem.this.getAttributeName());
    }

    @Override
    protected boolean isAvailable(IMFElement model) {
      return model instanceof IUnit;
    }
    
    @Override
    protected void notifyTargetElementNotFound(IMFElement model,
        String xpath) {
      super.notifyTargetElementNotFound(model, xpath);
      // After the base handling, the user is told that the unit is undefined or set wrongly.
      MessageDialog.openInformation(Workbenches.getActiveShell(), 
          "Missing Parameter Collector Unit", "The unit is undefined or not correctly set");
    }
    
    @Override
    protected String computeTargetXPath(IMFElement model) {
      if (!(model instanceof IUnit)) {
        return null;
      }
      return super.computeTargetXPath(model);
    }
  }
}
