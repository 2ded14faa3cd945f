/*
 * Supplies preferred exit rays per connection: source rays from given per-connection distances,
 * then target rays from the chosen source rays.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Ray;

public interface ManhattanRaysProvider {
  public Map<Connection,Ray> computePreferredSourceRays(List<Connection> connections, Map<Connection, Double> distances);
  public Map<Connection,Ray> computePreferredTargetRays(List<Connection> connections, Map<Connection, Ray> preferredSourceRays);
}
