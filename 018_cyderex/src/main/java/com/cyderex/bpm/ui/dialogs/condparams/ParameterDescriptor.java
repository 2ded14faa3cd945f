/*
 * Holds the condition parameter chosen for a BPM node and derives from it the display label, the
 * icon, the comparison operators and the kind of value a condition may compare against. A
 * selection arrives from the ProcessParametersDropDown through dropDownPerformed, or directly
 * through setParameter, which stores the parameter and its optional business-object property and
 * then notifies parameter-change listeners. The first of those listeners is registered by the
 * constructor: it reloads case or boolean values, fires content-value-type listeners when the type
 * or value list changed, and pushes the selection back into the drop-down. The drop-down only
 * receives that update once createControl has run.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ParameterDescriptor implements
    ProcessParametersDropDown.IProcessParameterDropDownListener {

  /**
   * Null until the first parameter change; afterwards FREE unless case values or a boolean type
   * were found.
   */
  private ContentValue.Type valueType = null;

  private ProcessParametersDropDown dropDown;

  private final IBPMNode bpmNode;

  private IParameter parameter;

  private BOProperty property;

  private List<ConditionOperator> conditionOperatorList;

  private String label;

  private Image image;

  private List<EnumValue> caseValues;

  /**
   * Set only by loadBooleanValues; getAvailableEnumValues reads it only when caseValues is null.
   */
  private List<EnumValue> booleaVaues;

  /**
   * Null when case values were found, FALSE for a boolean parameter, and EMPTY otherwise,
   * including when the parameter is null.
   */
  private EnumValue defaultEnumValue;

  public ParameterDescriptor(final IBPMNode bpmNode) {
    this.bpmNode = bpmNode;
    Assert.isNotNull(this.bpmNode);

    // Added before any other listener can be, so it is notified first and the enum state is
    // already reloaded when outside listeners read it.
    this.addParameterChangeListener(new IParameterChangeListener() {

      @Override
      public void parameterChanged(final ParameterDescriptor parameterDescriptor,
          final IParameter newParameter, final BOProperty newProperty) {

        try {
          Assert.isTrue(ParameterDescriptor.this == parameterDescriptor);

          // Old state is captured before the reset so the comparison below can detect a change,
          // for example from PARAMETER_CASE_VALUE to BOOLEAN, or between two different case lists.
          final ContentValue.Type oldValueType = ParameterDescriptor.this.valueType;
          final List<EnumValue> oldAvailableEnumValues =
              ParameterDescriptor.this.getAvailableEnumValues();

          // Both loaders assert FREE, so the reset must come first. The boolean check runs only
          // when no case values exist, so case values take priority over a boolean type.
          ParameterDescriptor.this.valueType = ContentValue.Type.FREE;

          if (!loadCaseValues(newParameter, newProperty)) {
            loadBooleanValues(newParameter, newProperty);
          }

          if (!ObjectUtils.equals(oldValueType, getValueType())
              || !ObjectUtils.equals(oldAvailableEnumValues, getAvailableEnumValues())) {
            notifyContenValueTypeChanged();
          }

          // Null until createControl has run.
          if (ParameterDescriptor.this.dropDown != null) {
            ParameterDescriptor.this.dropDown.setInitialSelection(newParameter, newProperty);
          }

        }
        catch (final Throwable e) {
          WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
        }

      }
    });

  }

  protected final IBPMNode getBPMNode() {
    return this.bpmNode;
  }

  public final ProcessParametersDropDown createControl(final Composite parameterPanel) {

    this.dropDown = ProcessParametersDropDown.createControl(parameterPanel, this.bpmNode);
    this.dropDown.addProcessParameterDropDownListener(this);

    return this.dropDown;
  }

  @Override
  public void dropDownPerformed(final Object selection) {

    try {
      IParameter newParameter = null;
      BOProperty newProperty = null;
      if (selection instanceof ProcessParametersDropDown.BOPropertyWrapper) {
        final ProcessParametersDropDown.BOPropertyWrapper wrapper =
            (ProcessParametersDropDown.BOPropertyWrapper) selection;
        newParameter = wrapper.parent;
        newProperty = wrapper.property;
      }
      else if (selection instanceof IParameter) {
        newParameter = (IParameter) selection;
      }

      setParameter(newParameter, newProperty);
    }
    catch (final Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
    }

  }

  /**
   * Triggers the lazy load in getParameter. With the base loadParameter this calls
   * setParameter(null, null), so listeners run with no parameter and the value type becomes FREE.
   */
  public final void start() {
    getParameter();
  }

  /**
   * When a property is given, only its case values count; the parameter's own list is used only
   * when no property is set. Returns true only for a non-empty list, which is then stored
   * read-only.
   */
  protected boolean loadCaseValues(final IParameter newParameter, final BOProperty newProperty) {
    this.caseValues = null;
    this.defaultEnumValue = null;
    if (newParameter == null) {
      return false;
    }
    Assert.isTrue(this.valueType == ContentValue.Type.FREE);

    if (newProperty != null) {
      final List<BOProperty.BOCaseValue> values = newProperty.getBOCaseValues();
      if (values != null && !values.isEmpty()) {
        this.caseValues = new ArrayList<EnumValue>();
        this.valueType = ContentValue.Type.PROPERTY_CASE_VALUE;
        for (final BOProperty.BOCaseValue caseValue : values) {
          this.caseValues.add(EnumValue.createEnumCaseValue(caseValue));
        }
      }
    }
    else {
      final List<ICaseValue> values = newParameter.getCaseValueList();
      if (values != null && !values.isEmpty()) {
        this.caseValues = new ArrayList<EnumValue>();
        this.valueType = ContentValue.Type.PARAMETER_CASE_VALUE;
        for (final ICaseValue caseValue : values) {
          this.caseValues.add(EnumValue.createEnumCaseValue(caseValue));
        }
      }
    }

    if (this.caseValues != null) {
      this.caseValues = Collections.unmodifiableList(this.caseValues);
      return true;
    }
    else {
      return false;
    }
  }

  protected boolean loadBooleanValues(final IParameter newParameter, final BOProperty newProperty) {
    this.booleaVaues = null;
    this.defaultEnumValue = EnumValue.EMPTY;
    if (newParameter == null) {
      return false;
    }
    Assert.isTrue(this.valueType == ContentValue.Type.FREE);

    if (newProperty != null && "boolean".equals(newProperty.getType())
        || "boolean".equals(newParameter.valueOf("@type"))) {
      this.valueType = ContentValue.Type.BOOLEAN;
      this.defaultEnumValue = EnumValue.FALSE;
      this.booleaVaues = EnumValue.DEFAULT_BOOLEAN_VALUES;
      return true;
    }
    return false;

  }

  /**
   * Case values win over boolean values; the result is null when neither was loaded.
   */
  public final List<EnumValue> getAvailableEnumValues() {
    if (this.caseValues != null) {
      return this.caseValues;
    }
    return this.booleaVaues;
  }

  public final ContentValue.Type getValueType() {
    return this.valueType;
  }

  public final EnumValue getDefaultEnumValue() {
    return this.defaultEnumValue;
  }

  protected void loadParameter() {
    setParameter(null, null);
  }

  /**
   * Label and icon come from the property when there is one, else from the parameter. A raw
   * BOProperty is not a BOPropertyWrapper, so the general element label provider handles it.
   */
  public void setParameter(final IParameter parameter, final BOProperty property) {
    this.parameter = parameter;
    this.property = property;

    final ProcessParametersDropDown.ProcessParametersLabelProvider labelProvider =
        new ProcessParametersDropDown.ProcessParametersLabelProvider();
    this.label = labelProvider.getText(property != null ? property : parameter);
    this.image = labelProvider.getImage(property != null ? property : parameter);

    // The operator table is keyed by the same precedence. An unknown or null type yields just
    // NO_OP, so after this the operator list is never null.
    final String type =
        this.property != null ? this.property.getType()
            : this.parameter != null ? this.parameter.valueOf("@type") : null;
    this.conditionOperatorList = ConditionOperator.OPERATORS.get(type);
    if (this.conditionOperatorList == null) {
      this.conditionOperatorList = Collections.singletonList(ConditionOperator.NO_OP);
    }

    notifyParameterChanged(parameter, property);
  }

  public final BOProperty getBOProperty() {
    return this.property;
  }

  /**
   * With the base loadParameter the parameter stays null, so every call while it is null re-runs
   * setParameter(null, null) and all its notifications.
   */
  public final IParameter getParameter() {
    if (this.parameter == null) {
      loadParameter();
    }
    return this.parameter;
  }

  /**
   * Returns an empty string rather than null before any parameter has been set.
   */
  public final String getLabel() {
    return StringUtils.defaultString(this.label);
  }

  public final Image getImage() {
    return this.image;
  }

  public List<ConditionOperator> getAvailableConditionOperators() {
    return this.conditionOperatorList;
  }

  private final List<IParameterChangeListener> parameterChangeListeners =
      new ArrayList<ParameterDescriptor.IParameterChangeListener>();

  /**
   * Null and duplicate listeners are ignored; removing an unregistered listener does nothing.
   */
  public final void addParameterChangeListener(final IParameterChangeListener listener) {

    if (this.parameterChangeListeners == null ||
        listener == null ||
        this.parameterChangeListeners.contains(listener)) {
      return;
    }

    this.parameterChangeListeners.add(listener);
  }

  public final void removeParameterChangeListener(final IParameterChangeListener listener) {

    if (this.parameterChangeListeners == null ||
        listener == null ||
        !this.parameterChangeListeners.contains(listener)) {
      return;
    }

    this.parameterChangeListeners.remove(listener);
  }

  /**
   * Iterates a copy so listeners may add or remove listeners during notification; each failure is
   * logged and the remaining listeners still run.
   */
  private final void notifyParameterChanged(final IParameter newParameter,
      final BOProperty newProperty) {

    //EVALUATE ALL LISTENERS for these parameters
    for (final IParameterChangeListener listener : new ArrayList<IParameterChangeListener>(
        this.parameterChangeListeners)) {

      try {
        listener.parameterChanged(this, newParameter, newProperty);
      } catch (final Throwable e) {
        WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
      }
    }
  }

  private final List<IContenValueTypeChange> contenValueTypeChange =
      new ArrayList<ParameterDescriptor.IContenValueTypeChange>();

  public final void addContenValueTypeChange(final IContenValueTypeChange listener) {

    if (this.contenValueTypeChange == null ||
        listener == null ||
        this.contenValueTypeChange.contains(listener)) {
      return;
    }

    this.contenValueTypeChange.add(listener);
  }

  public final void removeContenValueTypeChange(final IContenValueTypeChange listener) {

    if (this.contenValueTypeChange == null ||
        listener == null ||
        !this.contenValueTypeChange.contains(listener)) {
      return;
    }

    this.contenValueTypeChange.remove(listener);
  }

  /**
   * Uses the same copy-and-log pattern; it is fired only by the constructor's listener when the
   * value type or the enum list changed.
   */
  private final void notifyContenValueTypeChanged() {

    //EVALUATE ALL LISTENERS
    for (final IContenValueTypeChange listener : new ArrayList<IContenValueTypeChange>(
        this.contenValueTypeChange)) {

      try {
        listener.contenValueTypeChanged(this);
      } catch (final Throwable e) {
        WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
      }
    }

  }

  /**
   * Receives the descriptor after its value type or available enum values changed; the new state
   * is read back through its getters.
   */
  public static interface IContenValueTypeChange {

    void contenValueTypeChanged(ParameterDescriptor parameterDescriptor);
  }

  /**
   * Receives the new parameter and optional property after setParameter has stored them and
   * recomputed the label, icon and operators.
   */
  public static interface IParameterChangeListener {

    void parameterChanged(ParameterDescriptor parameterDescriptor, IParameter newParameter,
        BOProperty newProperty);
  }

}
