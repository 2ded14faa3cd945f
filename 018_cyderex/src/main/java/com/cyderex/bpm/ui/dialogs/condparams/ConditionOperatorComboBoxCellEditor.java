/*
 * Provides a read-only combo that lists the labels of the operators a row's parameter descriptor
 * allows. The value passed in may be a list, in which case only its first element is shown. The
 * value read back is the index of the selection, not a label or an operator.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;

public final class ConditionOperatorComboBoxCellEditor
    extends AbstractConditionComboBoxCellEditor {

  public ConditionOperatorComboBoxCellEditor(TableViewer viewer, int style) {
    super(viewer, style);
  }

  /***************************************************************************
   * AbstractConditionComboBoxCellEditor's overrides
   **************************************************************************/

  protected boolean computeTypeable(ContentValue.Type type) {
    // Operators can only be picked from the list, never typed.
    return false;
  }

  protected Object processValue(Object value) {
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      // An empty list becomes null, which makes the base class skip setting a value.
      value = list.isEmpty() ? null : list.get(0);
    }

    return value;
  }

  protected Object doGetValue() {
    int selectionIndex = this.getComboBox().getSelectionIndex();
    if (selectionIndex >= 0) {
      // The index is returned boxed as an Integer.
      return selectionIndex;
    }

    int index = 0;
    for (String item : this.getComboBox().getItems()) {
      // With nothing selected, the default enum value's label is looked up among the items. For
      // items ["==", "!=", "<"] and default "!=", the result is 1.
      if (item.equals(this.getDefaultEnumValue().label)) {
        return index;
      }

      index++;
    }

    // With no match, or no items at all, the first position 0 is used.
    return 0;
  }

  /***************************************************************************
   * AbstractConditionComboBoxCellEditor's overrides
   **************************************************************************/

  protected List<String> computeAvailableItems(ParameterDescriptor parameterDescriptor) {
    List<String> newItems = new ArrayList<String>();
    for (ConditionOperator availableOperator : parameterDescriptor.getAvailableConditionOperators()) {
      // Items are labels, in the descriptor's order, so the indices returned by doGetValue follow
      // that order.
      newItems.add(availableOperator.label);
    }

    return newItems;
  }
}
