/*
 * Builds one expression-condition parameter from creation data: a condition operator plus a list
 * of EnumValues. computeValue casts the data to the expression model's creation data, picks the
 * descriptor operator whose value equals the data's op, then turns the raw string values into
 * either one free value or the matching enum entries. The label and image come from the parameter
 * descriptor, and a change of content value type resets the operator to NO_OP.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;

public final class ExpressionConditionParameterModel extends
    ConditionParameterModel {

  private ConditionOperator conditionOperator;
  
  public ExpressionConditionParameterModel(AbstractConditionParameterSet.CreationData creationData) {
    super(creationData);
  }
  
  @Override
  public boolean equals(Object obj) {
    if(! (obj instanceof ExpressionConditionParameterModel) ) return false;
    return super.equals(obj);
  }
  
  @Override
  public String getConditionLabel() {
    return getParameterDescriptor().getLabel();
  }

  @Override
  public Image getConditionImage() {
    return getParameterDescriptor().getImage();
  }
  
  /**
   * A null operator is stored as NO_OP, so once this has run the getter never returns null.
   */
  public final void setConditionOperator(ConditionOperator conditionOperator) {
    if(conditionOperator==null)
      conditionOperator = ConditionOperator.NO_OP;
    this.conditionOperator = conditionOperator;
  }
  
  public final ConditionOperator getConditionOperator() {
    return conditionOperator;
  }

  @Override
  public void contenValueTypeChanged(ParameterDescriptor parameterDescriptor) {    
    super.contenValueTypeChanged(parameterDescriptor);
    // The old operator may not fit the new value type, so it falls back to NO_OP.
    setConditionOperator(null);
  }
  
  @Override
  protected Pair<ContentValue.Type, List<EnumValue>> computeValue(
      AbstractConditionParameterSet.CreationData creationData) {
    ExpressionConditionParametersDialogModel.ExpressionModel._CreationData data = (ExpressionConditionParametersDialogModel.ExpressionModel._CreationData) creationData;
    
    ////////////////////////////////////////////////////////////////////
    //get the conditionOperator
    for(ConditionOperator condOp : creationData.parameterDescriptor.getAvailableConditionOperators() ) {
      if(condOp.value.equals(data.op)) {
        setConditionOperator(condOp);
      }
    }
    // Fails if no operator has ever been set; a non-matching op leaves any earlier operator in
    // place.
    Assert.isNotNull(getConditionOperator());

    ContentValue.Type pType = creationData.parameterDescriptor.getValueType();
    
	  List<String> dataValues = data.getValues();
	  
    if(pType==ContentValue.Type.FREE) {
      // Only the first value is used; an empty value list makes get(0) throw
      // IndexOutOfBoundsException.
      String freeValue = dataValues.get(0);
      return new Pair<ContentValue.Type, List<EnumValue>>(
          pType, Collections.singletonList(EnumValue.createEnumFreeValue(freeValue)));
    } else {
      List<EnumValue> list = new ArrayList<EnumValue>();
      List<EnumValue> availableEnumValues = creationData.parameterDescriptor.getAvailableEnumValues();
      
     // The labelled continue moves on to the next data value after its first match. Result order
     // follows the data, unknown strings are dropped and duplicates are kept: data ["a","x","a"]
     // with available a,b gives [a,a].
     v_loop:
      for(String v : dataValues ) {
        for(EnumValue availableEnumValue : availableEnumValues) {
          if(v.equals(availableEnumValue.value)) {
            list.add(availableEnumValue);
            continue v_loop;
          }
        }
      }
      
      return new Pair<ContentValue.Type, List<EnumValue>>(pType, list);
    }
  }
  
}
