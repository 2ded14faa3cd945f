/*
 * Draws an end message event with a fixed icon and acts as its own Manhattan rays provider. The
 * preferred source rays come from a static helper shared with IntermediateThrowingMessageFigure,
 * and no target rays are proposed.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.swt.graphics.Image;

public class EndMessageFigure extends AbstractGenericEndEventFigure
                              implements ManhattanRaysProvider {

  @Override
  protected Image computeIcon(IMFElement model) {
    return BPMImages.get(BPMImages.Key.FIGURE_END_MESSAGE);
  }

  @Override
  protected ManhattanRaysProvider getManhattanRaysProvider() {
    return this;
  }
  
  @Override
  public Map<Connection, Ray> computePreferredSourceRays(List<Connection> connections, Map<Connection, Double> valuesMap) {
    // valuesMap is not used, and only the connection list is passed on.
    return IntermediateThrowingMessageFigure.doComputePreferredSourceRays(connections);
  }

  @Override
  public Map<Connection, Ray> computePreferredTargetRays(List<Connection> connections, Map<Connection, Ray> valuesMap) {
    // A null result means this figure proposes no preferred target rays.
    return null;
  }
}
