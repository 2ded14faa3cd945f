/*
 * Edits a condition's value cell in a table through a combo box: FREE values are typed as text,
 * while other types are picked from the parameter's enum labels. The abstract base calls these
 * hooks. computeTypeable and computeAvailableItems set up the combo, processValue loads a cell
 * value into it, and doGetValue reads it back as text or as a list index.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;

public final class ConditionValueComboBoxCellEditor extends AbstractConditionComboBoxCellEditor {

    public ConditionValueComboBoxCellEditor(TableViewer viewer, int style) {
        super(viewer, style);
    }

    @Override
    protected boolean computeTypeable(ContentValue.Type type) {
        // Only FREE values may be typed; every other type is restricted to the listed items.
        if (ContentValue.Type.FREE == type) {
            return true;
        }
        return false;
    }

    @Override
    protected Object processValue(Object value) {
        if (getType() == null) {
            return null;
        }
        if (ContentValue.Type.FREE == getType()) {
            // FREE text goes straight into the combo rather than through a selection.
            getComboBox().setText((String) value);
            return null;
        }
        if (ContentValue.Type.PARAMETER_CASE_VALUE == getType() || ContentValue.Type.PROPERTY_CASE_VALUE == getType()) {
            return null;
        }

        // Enumerated values must arrive as a list. Only its first element is used, an empty list
        // yields null, and any other object throws.
        if (value instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> l = (List<Object>) value;
            value = l.isEmpty() ? null : l.get(0);
        } else {
            throw new RuntimeException("Invalid state");
        }
        return value;

    }

    @Override
    protected Object doGetValue() {
        if (getType() == null) {
            // -1 marks a cell whose type is not yet known.
            return -1;
        }
        if (ContentValue.Type.FREE == getType()) {
            return getComboBox().getText();
        }

        // Example: with items A, B, C, no selection and a default label of B, the loop returns 1.
        // If the default label is not among the items, the result is 0.
        int selectionIndex = getComboBox().getSelectionIndex();
        if (selectionIndex >= 0) {
            return selectionIndex;
        }
        // no selection: fall back to the position of the default value
        int index = 0;

        for (String item : getComboBox().getItems()) {
            if (item.equals(getDefaultEnumValue().label)) {
                return index;
            }
            index++;
        }
        return 0;
    }

    @Override
    protected List<String> computeAvailableItems(ParameterDescriptor parameterDescriptor) {
        List<String> newItems = new ArrayList<String>();
        // FREE gets an empty list because its value is typed, not chosen.
        if (ContentValue.Type.FREE != parameterDescriptor.getValueType()) {
            for (EnumValue ev : parameterDescriptor
                            .getAvailableEnumValues()) {
                newItems.add(ev.label);
            }
        }
        return newItems;
    }

}
