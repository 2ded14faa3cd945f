/*
 * Contract for creating empty generation settings, bulk or not, and for listing the custom boolean
 * preferences. Two shared preferences are declared here as constants: the appendix is off by
 * default and diagrams are on.
 */
package com.cyderex.commons.mf.ui.modeldoc;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;

import java.util.List;

public interface IGenerationSettingsFactory {

  public final GenerationSettings.CustomBooleanPref GENERATE_APPENDIX = new GenerationSettings.CustomBooleanPref("GENERATE_APPENDIX",
      "Include appendix",
      false);

  public final GenerationSettings.CustomBooleanPref GENERATE_DIAGRAMS = new GenerationSettings.CustomBooleanPref("GENERATE_DIAGRAMS",
      "Include diagrams",
      true);

  public List<GenerationSettings.CustomBooleanPref> getCustomBooleanPrefList();

  public  DefaultGenerationSettings createEmptySettings(boolean bulk);

}
