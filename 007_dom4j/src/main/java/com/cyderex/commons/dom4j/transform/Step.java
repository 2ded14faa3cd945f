package com.cyderex.commons.dom4j.transform;

import java.util.Set;

/**
 * Represents a transformation step, i.e. a set of {@link Rule rules} to be applied together.
 */
public interface Step {

  /**
   * Returns a descriptive label that clarifies the purpose of this step.
   *
   * @return a descriptive label.
   */
  String getLabel();

  /**
   * Returns the set of rules that have to be applied during the step execution.
   *
   * @return the set of rules of this step.
   */
  Set<Rule> getRules();

}
