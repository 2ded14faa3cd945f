/*
 * Fluent builder that collects a marker's resource, type, message template and attributes, and
 * then creates the marker in build, as in problemOn(res).error().message(template, args).build().
 * error, warning and info all write the SEVERITY key, so the last one called wins. build creates
 * the marker and then sets every collected attribute in a single workspace operation under the
 * resource's marker scheduling rule.
 */
package com.cyderex.commons.eclipse.core.resources;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;

import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

public final class MarkerBuilder {
  private String type;
  private IResource res;
  private String template;
  private Object[] args;
  /**
   * Attributes keyed by marker attribute name, where a later put with the same name replaces the
   * earlier value.
   */
  private Map<String, Object> atts;

  private MarkerBuilder(IResource res, String type) {
    Preconditions.checkNotNull(res);
    Preconditions.checkNotNull(type);
    atts = Maps.newHashMap();
    this.res = res;
    this.type = type;
  }

  public static MarkerBuilder on(IResource res, String type) {
    return new MarkerBuilder(res, type);
  }
  
  public static MarkerBuilder problemOn(IResource res) {
    return new MarkerBuilder(res, IMarker.PROBLEM);
  }

  /**
   * Only stores the template and arguments. Formatting happens in build, and a second call
   * replaces both.
   */
  public MarkerBuilder message(String template, @Nullable Object... args) {
    this.template = template;
    this.args = args;
    return this;
  }

  public MarkerBuilder error() {
    return attribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
  }

  public MarkerBuilder warning() {
    return attribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
  }

  public MarkerBuilder info() {
    return attribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
  }

  public MarkerBuilder attribute(String name, boolean value) {
    atts.put(name, Boolean.valueOf(value));
    return this;
  }

  public MarkerBuilder attribute(String name, int value) {
    atts.put(name, Integer.valueOf(value));
    return this;
  }

  public MarkerBuilder attribute(String name, String value) {
    atts.put(name, value);
    return this;
  }

  public IMarker build() throws CoreException {
    Preconditions.checkNotNull(res);
    Preconditions.checkNotNull(type);
    final IMarker marker = res.createMarker(type);
    IWorkspaceRunnable action = new IWorkspaceRunnable() {
      public void run(IProgressMonitor monitor) throws CoreException {
        // Works on a copy, so adding the formatted message does not change the builder's own map.
        Map<String, Object> atts = Maps.newHashMap(MarkerBuilder.this.atts);
        if (template != null) {
          // The formatted message overrides any MESSAGE attribute that was set earlier through
          // attribute.
          atts.put(IMarker.MESSAGE, Strings2.simpleFormat(template, args));
        }
        marker.setAttributes(atts);
      }
    };

    // Sets the attributes under the marker scheduling rule of the resource
    ISchedulingRule rule = Markers.getMarkerRule(res);

    // Runs the attribute update as one workspace operation under the marker rule, with flags 0 and
    // an empty progress monitor.
    ResourcesPlugin.getWorkspace().run(action, rule, 0,
        ProgressMonitors.emptyMonitor());
    return marker;
  }
}
