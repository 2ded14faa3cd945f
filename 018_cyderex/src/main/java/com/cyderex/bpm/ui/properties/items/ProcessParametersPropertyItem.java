/*
 * Shows and edits a reference to a process parameter, optionally narrowed to one business-object
 * property, kept in two attributes of the model element: the main attribute holds parameter ids
 * and the second holds the property value. `refresh` turns those ids into readable labels, appends
 * the property name, and colours the text grey or as an error. Editing goes through a
 * single-selection tree dialog built from `ProcessParametersDropDown`, with parameters at the top
 * and property wrappers beneath them. `setInitialTreeSelections` preselects the current value, and
 * `applyTreeDialogSelection` writes both attributes back in one command.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.ui.dialogs.condparams.ProcessParametersDropDown;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.mf.ui.dialogs.MFTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

public class ProcessParametersPropertyItem extends IdRefsPropertyItem {

  /**
   * Name of the companion attribute holding the chosen property's value. It is written together
   * with the main attribute and read back as "<businessObject>.<localUUID>".
   */
  private final String  propertyAttributeName;
  /**
   * Help context id, handed back unchanged by `getHelpContextId`.
   */
  private final String  helpId;

  public ProcessParametersPropertyItem(String attributeName, String propertyAttributeName, String label, String helpId, int externalEditorsCount) {
    super(
      attributeName, 
      label, 
      "Choose " + label + ':',
      false, 
      externalEditorsCount);
    this.propertyAttributeName = propertyAttributeName;
    this.helpId = helpId;
  }
  
  /**
   * Single selection only, because `applyTreeDialogSelection` reads just the first result.
   */
  public boolean enableDialogMultiSelection(IMFElement elem) {
    return false;
  }

  public boolean enableTreeDialog(IMFElement elem) {
    return true;
  }

  @Override
  protected boolean enableComparator() {
    return false;
  }

  @Override
  public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
    super.refresh(models, model, commonParent, data);
    String error = null;
    // The main attribute may hold several whitespace-separated ids, which `StringUtils.split`
    // separates.
    String paramName = model.valueOf("@" + getAttributeName());
    String propName = model.valueOf("@" + propertyAttributeName);
    if(!StringUtils.isBlank(paramName)) {
      String[] ids = StringUtils.split(paramName);
      paramName = "";
      // Each id is shown by its label when it resolves and by the raw id when it does not.
      // Example: "p1 p2" with only p1 found gives "Label1 p2" and the error "Invalid process
      // parameters".
      for (int i = 0; i < ids.length; i++) {
        IMFElement param = model.getElementById(ids[i]);
        if(param != null) {
          paramName += BPMElementLabelProvider.INSTANCE.getText(param) + " ";
        } else {
          paramName += ids[i] + " ";
          error = "Invalid process parameter" + (ids.length > 1 ? "s" : "");
        }
      }
      paramName = paramName.trim();
      if(!StringUtils.isBlank(propName)) {
        // The property is looked up only when every parameter resolved. Otherwise the stored
        // property value is appended as it is.
        if(error == null) {
          try {
            BOProperty boProperty = BOHelper.getBOProperty(propName);
            if(boProperty != null) {
              propName = boProperty.getName();
            } else {
              error = "Invalid business object property";
            }
          } catch (Throwable e) {
            // ignore, the propName contains a UUID of the property
          }
        }
        // Example: parameter label "Order" and property name "total" display as "Order.total".
        paramName += "." + propName;
      }
    }
    ((Text)ctrl).setText(paramName);
    // An error shows the message and error colour; success clears the status and uses grey.
    if (!StringUtils.isBlank(error)) {
      setErrorStatus(error);
      ((Text)ctrl).setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
    } else {
      setErrorStatus(null);
      ((Text)ctrl).setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_GRAY));
    }
  }

  protected String getHelpContextId() {
    return helpId;
  }

  protected IBaseLabelProvider getDialogLabelProvider() {
    return new ProcessParametersDropDown.ProcessParametersLabelProvider();
  }

  protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
    return ProcessParametersDropDown.getAvailableParameters(elem);
  }
  
  protected boolean enableSorting() {
    return false;
  }

  protected void applyTreeDialogSelection(MFTreeSelectionDialog treeSelectionDialog, IMFElement model, MFPropertySection propSection) {
    Object choosenElement = treeSelectionDialog.getFirstResult();
    // With no chosen element, nothing is written.
    if (choosenElement == null) {
      return;
    }

    // Any other element type leaves both values null, and they are passed to the command that way.
    String paramId = null;
    String propUUID = null;
    if (choosenElement instanceof IParameter) {
      paramId = ((IParameter) choosenElement).valueOf("@id");
    } else if (choosenElement instanceof ProcessParametersDropDown.BOPropertyWrapper) {
      ProcessParametersDropDown.BOPropertyWrapper propertyWrapper = 
          (ProcessParametersDropDown.BOPropertyWrapper) choosenElement;
      paramId = propertyWrapper.parent.valueOf("@id");
      propUUID = propertyWrapper.uuid;
    }

    // One `SetAttributePairCommand` sets the parameter id and property value together, so the two
    // attributes never change separately.
    propSection.valueChanged(
      getAttributeName(), 
      new SetAttributePairCommand(model, getAttributeName(), propertyAttributeName, paramId, propUUID, model.getModelId(), null), 
      "Change " + getLabelText());
  }

  protected void setInitialTreeSelections(MFTreeSelectionDialog treeSelectionDialog, IMFElement elem, IdRefsDialogTreeContentProvider treeContentProvider) {
    // The whole attribute is used as one id here, unlike `refresh`, which splits it.
    IMFElement param = elem.getElementById(elem.valueOf("@" + getAttributeName()));
    if (!(param instanceof IParameter)) {
      return;
    }

    Object elemToSelect = null;
    // Only the top-level children of the tree input are checked, by identity, so a parameter the
    // dialog does not offer is never preselected.
    for (Object child : treeContentProvider.getChildren(treeContentProvider.getInput())) {
      if (child == param) {
        elemToSelect = child;
        break;
      }
    }

    if (elemToSelect == null) {
      return;
    }

    String propUUID = elem.valueOf("@" + propertyAttributeName);
    if (StringUtils.isNotEmpty(propUUID)) {
      // The property is preselected only if its stored value starts with the parameter's business
      // object plus a dot. Example: "bo1.p7" with businessObject "bo1" gives local UUID "p7".
      if (propUUID.startsWith(param.valueOf("@businessObject") + ".")) {
        String propLocalUUID = StringUtils.substringAfterLast(propUUID, ".");
        for (Object child : treeContentProvider.getChildren(param)) {
          // Every child of a parameter node is cast to `BOPropertyWrapper`.
          if (propLocalUUID.equals(((ProcessParametersDropDown.BOPropertyWrapper) child).property.getUUID())) {
            elemToSelect = child;
            break;
          }
        }
      }
    }

    // If no property matches, the parameter node itself stays selected.
    treeSelectionDialog.setInitialSelections(new Object[] { elemToSelect });
  }

  protected IdRefsDialogTreeContentProvider createTreeContentProvider(final IProject currentProject) {
    return doCreateTreeContentProvider(currentProject);
  }

  /**
   * The tree's children and parents come from the drop-down's shared logic, evaluated against the
   * current input and project.
   */
  protected IdRefsDialogTreeContentProvider doCreateTreeContentProvider(final IProject currentProject) {
    return new IdRefsDialogTreeContentProvider() {
      public final List<Object> computeChildren(Object parentElement) {
        return ProcessParametersDropDown.doComputeChildren(parentElement, getInput(), currentProject);
      }

      public final Object computeParent(Object element) {
        return ProcessParametersDropDown.doComputeParent(element, getInput());
      }
    };
  }

  protected final IMFElementLabelProvider getMFElementLabelProvider() {
    return BPMElementLabelProvider.INSTANCE;
  }
}
