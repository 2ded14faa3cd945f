/*
 * Defines a comparison operator as a value and a display label. It also builds static per-type
 * tables of the operators allowed. "boolean", "password", "string", "text" and "url" allow only
 * "==" and "!="; "decimal" and "integer" also allow "<", "<=", ">" and ">=". OPERATOR_VALUES
 * mirrors OPERATORS with only the value strings, in the same order. Both maps and all their lists
 * are unmodifiable, and any other type name maps to null.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.jface.viewers.LabelProvider;

public final class ConditionOperator {

  public static final ConditionOperator NO_OP = new ConditionOperator("", "No op.");

  /**
   * Shows an operator's label. Any element that is not a ConditionOperator causes a
   * ClassCastException.
   */
  public static final LabelProvider LABEL_PROVIDER = new LabelProvider() {

    public String getText(Object element) {
      return ((ConditionOperator) element).label;
    }
  };

  public static final Map<String, List<ConditionOperator>> OPERATORS;

  public static final Map<String, List<String>> OPERATOR_VALUES;

  static {
    Map<String, List<ConditionOperator>> map = new HashMap<String, List<ConditionOperator>>();
    List<ConditionOperator> list = null;

    Map<String, List<String>> map2 = new HashMap<String, List<String>>();
    List<String> values = null;

    // Each type gets its own new list, so every map entry holds distinct but equal operator
    // instances.
    for (String type : new String[] { "boolean", "password", "string", "text", "url" }) {
      list = new ArrayList<ConditionOperator>();
      list.add(new ConditionOperator("=="));
      list.add(new ConditionOperator("!="));

      map.put(type, Collections.unmodifiableList(list));

      values = new ArrayList<String>();
      // Values are taken from the same list, so index i in OPERATOR_VALUES matches index i in
      // OPERATORS.
      for (ConditionOperator condOp : list) {
        values.add(condOp.value);
      }

      map2.put(type, Collections.unmodifiableList(values));
    }

    for (String type : new String[] { "decimal", "integer" }) {
      list = new ArrayList<ConditionOperator>();
      list.add(new ConditionOperator("=="));
      list.add(new ConditionOperator("!="));
      list.add(new ConditionOperator("<"));
      list.add(new ConditionOperator("<="));
      list.add(new ConditionOperator(">"));
      list.add(new ConditionOperator(">="));
      
      map.put(type, Collections.unmodifiableList(list));

      values = new ArrayList<String>();
      for (ConditionOperator condOp : list) {
        values.add(condOp.value);
      }

      map2.put(type, Collections.unmodifiableList(values));
    }

    OPERATORS = Collections.unmodifiableMap(map);    
    OPERATOR_VALUES = Collections.unmodifiableMap(map2);
  }

  public final String value;

  public final String label;

  /**
   * The label defaults to the value, so new ConditionOperator("<") shows "<".
   */
  public ConditionOperator(String value) {
    this(value, value);
  }

  public ConditionOperator(String value, String label) {
    this.value = value;
    this.label = label;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ConditionOperator) {
      ConditionOperator other = (ConditionOperator) obj;
      // Both fields must match, so "==" with label "==" is not equal to "==" with any other label.
      if (ObjectUtils.equals(this.value, other.value)
          && ObjectUtils.equals(this.label, other.label)) {
        return true;
      }

      return false;
    }

    return false;
  }

  @Override
  public int hashCode() {
    // XOR of the two hashes gives 0 whenever value and label are equal, as for every
    // single-argument instance. A null field hashes as 0.
    return ObjectUtils.hashCode(this.value) ^ ObjectUtils.hashCode(this.label);
  }

  @Override
  public String toString() {
    // Renders as, for example, "( ==, == )".
    return new StringBuilder("( ").append(this.value).append(", ").append(this.label).append(" )").toString();
  }
}
