/*
 * Copies and pastes documentation elements: the language attribute, shared with
 * AnalystNoteClipboardHandler's descriptor, plus the text through the text-container parent class.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentationClipboardHandler
    extends AbstractTextContainerClipboardHandler {

  /**
   * Filled once in the static block with the same descriptor instance the analyst note handler
   * uses.
   */
  private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

  static {
    ATTRIBUTES_TO_COPY.add(AnalystNoteClipboardHandler.LANGUAGE_ATTRIBUTE_TO_COPY);
  }

  public DocumentationClipboardHandler(
      Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
      Class<? extends IMFElement> publicType) {
    super(handlers, publicType);
  }

  /**
   * For the documentation of another process model (bpmsignal).
   */
  protected DocumentationClipboardHandler(
      Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
      Class<? extends IMFElement> publicType, String modelId) {
    super(handlers, publicType, modelId);
  }

  @Override
  public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
    return ATTRIBUTES_TO_COPY;
  }
}
