/*
 * Static helpers that create and delete problem markers of type PROBLEM on workspace resources.
 * addProblem sets the severity, the message and a "LOCATIONS" attribute. clearProblems deletes
 * markers on the resource itself, and clearAllProblems also deletes them on everything below it. A
 * CoreException is logged at error level and swallowed, so callers never see it; in that case
 * addProblem returns null.
 */
package com.cyderex.ide.units.internal.core.resources;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class UnitsMarker {
  public static final String PROBLEM = "com.cyderex.ide.units.problem";
  
  //----------------------------------------------------------------------------
  
  private UnitsMarker() {
    // instances of this class should never be created
  }
  
  //----------------------------------------------------------------------------
  
  public static IMarker addProblem(IResource resource, int severity, String message) {
    // The short form stores null as the location.
    return addProblem(resource, severity, message, null);
  }

  public static IMarker addProblem(
      IResource resource, int severity, String message, String location) {
    try {
      IMarker marker = resource.createMarker(PROBLEM);
      marker.setAttribute(IMarker.SEVERITY, severity);
      marker.setAttribute(IMarker.MESSAGE, message);      
      // The location may be null, as the short overload passes.
      marker.setAttribute("LOCATIONS", location);
      
      return marker;
    } catch (CoreException ex) {
      WRUIStartupPlugin.logException(ex,"Error creating marker on " + resource.getFullPath().toString(), "com.cyderex.ide.units", IStatus.ERROR);
      return null;
    }
  }
  
  public static void clearProblems(IResource resource) {
    try {
      // true also deletes markers of subtypes of PROBLEM. DEPTH_ZERO limits this to the resource
      // itself, so markers on its children stay.
      resource.deleteMarkers(PROBLEM, true, IResource.DEPTH_ZERO);
    } catch (CoreException ex) {
      WRUIStartupPlugin.logException(ex,"Error clearing markers on " + resource.getFullPath().toString(), "com.cyderex.ide.units", IStatus.ERROR);
    }
  }
  
  public static void clearAllProblems(IResource resource) {
    try {
      // DEPTH_INFINITE reaches every descendant. Called on a project, it removes these markers
      // from every file inside it.
      resource.deleteMarkers(PROBLEM, true, IResource.DEPTH_INFINITE);
    } catch (CoreException ex) {
      WRUIStartupPlugin.logException(ex,"Error clearing markers on " + resource.getFullPath().toString(), "com.cyderex.ide.units", IStatus.ERROR);
    }
  }
}
