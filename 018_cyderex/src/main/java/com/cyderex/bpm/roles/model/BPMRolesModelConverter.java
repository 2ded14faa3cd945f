/*
 * Hands the framework converter base the bpmroles model id and a converter list holding a single
 * EmptyConverter for version 1.0.0. The constructor is protected, and BPMRolesModelInitializer, in
 * the same package, creates the instance it registers.
 */
package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.AbstractMFModelConverter;

import java.util.ArrayList;
import java.util.List;

public class BPMRolesModelConverter extends AbstractMFModelConverter {

  public static final String PROCESSING_INSTRUCTION = "bpmroles";

  /**
   * Version {@link #PROCESSING_INSTRUCTION}.
   */
  public static final String FIRST_CONVERTER_VERSION = "1.0.0";

  protected BPMRolesModelConverter() {
    super("bpmroles");
  }

  protected List<SubModelConverter> createConverters() {
    List<SubModelConverter> converters = new ArrayList<SubModelConverter>();
    converters.add(new EmptyConverter(FIRST_CONVERTER_VERSION));
    return converters;
  }

}
