/*
 * Gives the exclusive choice gateway its service and user icons, which ignore the model and use
 * fixed image keys.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.swt.graphics.Image;

public class ExclusiveGatewayFigure extends AbstractChoiceGatewayFigure {

  protected Image getServiceIcon(IMFElement model) {
    return BPMImages.get(BPMImages.Key.FIGURE_EXCLUSIVE_SERVICE_GATEWAY);
  }
  protected Image getUserIcon(IMFElement model) {
    return BPMImages.get(BPMImages.Key.FIGURE_EXCLUSIVE_USER_GATEWAY);
  }
}
