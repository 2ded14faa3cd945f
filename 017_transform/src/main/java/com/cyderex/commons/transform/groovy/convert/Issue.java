/*
 * Describes an issue found in source: its original span and text, a title and optional
 * description, the resolutions on offer and hints, and the chosen resolution or free text from
 * which a replacement is computed.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Optional;
import com.cyderex.commons.transform.Span;

import java.util.List;

public interface Issue {

  Span getOriginalSpan();
  
  String getOriginalText();

  String getTitle();

  Optional<String> getDescription();

  List<Resolution> getAvailableResolutions();

  Optional<Resolution> getSuggestedResolution();

  List<String> getCustomResolutionHints();

  boolean isResolved();
  
  boolean isResoluvedByText();

  Optional<Resolution> getResolution();

  Optional<String> getResolutionText();

  void setResolution(Resolution resolution);

  void setResolutionText(String resolutionText);
  
  void clearResolution();

  /**
   * Declares ConversionException, so callers must handle a failed conversion.
   */
  String computeReplacement() throws ConversionException;

}
