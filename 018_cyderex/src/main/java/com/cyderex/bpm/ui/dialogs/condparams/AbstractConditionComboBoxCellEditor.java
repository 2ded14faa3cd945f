/*
 * Provides a combo box cell editor that reconfigures itself for each table row before showing a
 * value. doSetValue receives a wrapper holding the raw cell value and the row's
 * ConditionParameterModel. updateSettings then reads the model's parameter descriptor and asks the
 * subclass for the typeable flag and the item list. The subclass's processValue turns the raw
 * value into what the combo shows. activate applies the stored flags, so it relies on doSetValue
 * having run for the current row.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.TableViewer;

public abstract class AbstractConditionComboBoxCellEditor
    extends MFComboBoxCellEditor {

  /**
   * Pairs the raw cell value with the model of its row, so the editor can rebuild its items before
   * it shows the value.
   */
  public static final class ConditionComboBoxCellEditorValue {

    public final Object value;

    public final ConditionParameterModel conditionParameterModel;

    public ConditionComboBoxCellEditorValue(Object value,
                                            ConditionParameterModel conditionParameterModel) {
      this.value = value;
      this.conditionParameterModel = conditionParameterModel;
    }
  }

  private ContentValue.Type type;

  private EnumValue defaultEnumValue;

  private boolean typeable;

  public AbstractConditionComboBoxCellEditor(TableViewer viewer, int style) {
    // The editor starts with no items; real items are set per row by updateSettings.
    super(viewer.getTable(), ArrayUtils.EMPTY_STRING_ARRAY, style, true);
  }

  /***************************************************************************
   * CellEditor's overrides
   **************************************************************************/

  protected final void doSetValue(Object value) {
    // A null value leaves the items, flags and selection from the previous call in place.
    if (value == null) {
      return;
    }
    // Any other value type fails this assertion and throws.
    Assert.isTrue(value instanceof ConditionComboBoxCellEditorValue, "value="
        + value);

    ConditionParameterModel conditionParameterModel = ((ConditionComboBoxCellEditorValue) value).conditionParameterModel;

    // Settings are refreshed first, so processValue and the getters below already see the new
    // row's type, default enum value and items.
    this.updateSettings(conditionParameterModel);

    value = this.processValue(((ConditionComboBoxCellEditorValue) value).value);
    // A null result from the subclass skips super.doSetValue, keeping whatever selection the combo
    // already had.
    if (value == null) {
      return;
    }

    super.doSetValue(value);
  }

  protected abstract Object processValue(Object value);

  /***************************************************************************
   * Getters
   **************************************************************************/

  protected final boolean isTypeable() {
    return this.typeable;
  }

  protected final EnumValue getDefaultEnumValue() {
    return this.defaultEnumValue;
  }

  protected final ContentValue.Type getType() {
    return this.type;
  }

  /***************************************************************************
   * CellEditor's overrides
   **************************************************************************/

  public final void activate() {
    // Text entry is allowed only when computeTypeable returned true for the last row. The list
    // drops down on its own only if there is at least one item, so zero items gives false.
    this.getComboBox().setEditable(this.typeable);
    this.setAutomaticShowDropDown(this.getComboBox().getItems().length > 0);
    super.activate();
  }

  private void updateSettings(ConditionParameterModel conditionParameterModel) {
    // All three fields are cleared first, so a null model cannot leave the previous row's settings
    // behind.
    this.type = null;
    this.defaultEnumValue = null;
    this.typeable = false;
    if (conditionParameterModel == null) {
      // With no model the combo is empty and not editable.
      this.setItems(ArrayUtils.EMPTY_STRING_ARRAY);
      return;
    }

    ParameterDescriptor parameterDescriptor = conditionParameterModel.getParameterDescriptor();
    this.type = parameterDescriptor.getValueType();
    this.defaultEnumValue = parameterDescriptor.getDefaultEnumValue();
    // computeTypeable is called only after type is assigned, so it receives the descriptor's value
    // type.
    this.typeable = this.computeTypeable(this.type);

    List<String> newItems = this.computeAvailableItems(parameterDescriptor);
    this.setItems(newItems.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
  }

  /***************************************************************************
   * Handling methods
   **************************************************************************/

  protected abstract boolean computeTypeable(ContentValue.Type type);

  /**
   * Must not return null, because the result is converted with toArray at once.
   */
  protected abstract List<String> computeAvailableItems(ParameterDescriptor parameterDescriptor);
}
