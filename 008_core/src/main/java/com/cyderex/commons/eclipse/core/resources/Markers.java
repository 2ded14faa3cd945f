/*
 * Marker helpers. One returns the scheduling rule that guards changes to a resource's markers, and
 * the other renders a marker as multi-line text for logging or debugging.
 */
package com.cyderex.commons.eclipse.core.resources;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

public final class Markers {
  private Markers() {
    // Empty
  }

  /**
   * Gets the rule from the workspace rule factory. A null resource gives a null rule.
   */
  public static ISchedulingRule getMarkerRule(@Nullable IResource resource) {
    ISchedulingRule rule = null;
    if (resource != null) {
      IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();
      rule = ruleFactory.markerRule(resource);
    }
    return rule;
  }

  /**
   * Produces the marker id, type and resource, then one key=value line per attribute, joined with
   * the system line separator. For example, a marker with message and severity attributes lists
   * message=... before severity=.... A null marker gives the text "null".
   */
  public static String toString(@Nullable IMarker marker) throws CoreException {
    if (marker == null) {
      return "null";
    }
    List<Object> toks = Lists.newArrayList();
    toks.add(Long.valueOf(marker.getId()));
    toks.add(marker.getType());
    toks.add(marker.getResource());
    List<String> keys = new ArrayList<String>(marker.getAttributes().keySet());
    // Sorted, so the output order does not depend on the attribute map's iteration order.
    Collections.sort(keys);
    for (String key : keys) {
      toks.add(new StringBuilder().append(key).append('=').append(
          marker.getAttribute(key)).toString());
    }
    return Joiner.on(System.getProperty("line.separator")).join(toks);
  }
}
