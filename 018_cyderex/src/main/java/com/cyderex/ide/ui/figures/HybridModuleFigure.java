/*
 * Module figure that differs from its base only by showing the hybrid-module image.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.ui.WebMLImages;

public final class HybridModuleFigure extends AbstractModuleFigure {

  public HybridModuleFigure() {
    super(WebMLImages.Key.HYBRID_MODULE);
  }
}
