/*
 * Base for providers of an editor's custom bookmark layers; the constructor ignores the editor
 * argument.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.List;

public abstract class MFCustomBookmarkLayersProvider {
  
  public MFCustomBookmarkLayersProvider(MFGraphEditor graphEditor) {
    // Do nothing...
  }
  
  protected abstract List<AbstractMFCustomBookmarkLayer> createCustomBookmarkLayers();


}
