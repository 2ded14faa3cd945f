package com.cyderex.bpm.bo.ui.editors;

import com.cyderex.commons.mf.IMFWriterFilter;

import org.dom4j.Element;

/** Filter used in order to skip temp nodes when writing xml documents. */
public class BOEditorWriterFilter implements IMFWriterFilter {

  /** Temporary namespace uri. */
  private static final String TEMP_NS_URI = "http://www.cyderex.com/2009/BPMBO/Temp";

  /** Singleton instance. */
  public static final BOEditorWriterFilter INSTANCE = new BOEditorWriterFilter();

  /** @see IMFWriterFilter#accept(Element) */
  public boolean accept(Element elem) {
    // Only elements in the temporary namespace are dropped; elements with no namespace or any
    // other namespace are written.
    return !TEMP_NS_URI.equals(elem.getNamespaceURI());
  }
}
