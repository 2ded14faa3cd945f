/*
 * Validation rule that lets the remaining checks run on a field only when the row's key value
 * appears among the values of the unit's checked field, and skips them otherwise.
 */
package com.cyderex.units.content.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Element;

public class MultiEntryCheckedRowValidationRuleService extends AbstractFieldValidationRuleService {

  public MultiEntryCheckedRowValidationRuleService(String id, RTXManager mgr, Element descr) throws RTXException {
    super(id, mgr, descr);
  }

  /**
   * 
   * {@inheritDoc}
   */
  public NextValidationPolicy validate(RTXField field) throws RTXException {
    // The checked field is found by the owning unit's id plus "Checked", so a unit with id "u1"
    // reads "u1Checked".
    RTXField checkedField = (RTXField) field.getElementById(field.getUnitService().getId() + "Checked");
    RTXField keyField = (RTXField) field.getElementById("key");
    if(checkedField != null && keyField != null) {
      if(ArrayUtils.contains(checkedField.getValues(),keyField.getValue())) {
        return NextValidationPolicy.CONTINUE;
      }
      return NextValidationPolicy.SKIP;
    }
    
    // A missing checked or key field also skips, so CONTINUE is returned only when both exist and
    // the key is checked.
    return NextValidationPolicy.SKIP;
    
  }

}
