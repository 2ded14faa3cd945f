/*
 * Turns Groovy script and template problems into Eclipse problem markers and removes them again.
 * Each problem becomes one marker of the script or template type carrying severity and message.
 * When the problem has a location, the marker also gets a line number and character range. For a
 * problem from a script slot, the marker records the slot's fragment key and label, and missing
 * character offsets are recomputed from the slot's text instead of the file's contents. Clearing
 * deletes script-problem markers with their subtypes, on one resource or on its whole subtree.
 */
package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.transform.PositionDelta;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TrackingReader;
import com.cyderex.commons.transform.groovy.GroovyProblem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class WRMarker
{
  public static final String SCRIPT_PROBLEM = "com.cyderex.commons.mf.ui.scriptProblem";
  public static final String TEMPLATE_PROBLEM = "com.cyderex.commons.mf.ui.templateProblem";
  /**
   * Marker attribute key holding a script slot's fragment key. Its presence also tells
   * positionMarker not to read the whole file.
   */
  public static final String FRAGMENT = "fragment";

  private WRMarker()
  {
  }

  public static IMarker[] addScriptProblems(IResource resource,
                                            List<GroovyProblem> problems)
  {
    return addScriptProblems(resource, null, problems);
  }

  /**
   * Returns one marker per problem that could be created; a problem whose marker creation hits a
   * CoreException is left out. An IOException while computing positions stops the loop and returns
   * null, leaving already created markers in place.
   */
  public static IMarker[] addScriptProblems(IResource resource,
                                            IResourceSlot scriptSlot,
                                            List<GroovyProblem> problems)
  {
    try
    {
      List<IMarker> markers = new ArrayList<IMarker>();
      for (GroovyProblem problem : problems)
      {
        IMarker marker = addGroovyProblem(SCRIPT_PROBLEM, resource, scriptSlot, problem);
        if (marker != null)
        {
          markers.add(marker);
        }
      }
      return markers.toArray(new IMarker[markers.size()]);
    }
    catch (IOException e)
    {
      Logs.logError(e, "Error creating markers on " +
                       resource.getFullPath().toString(), MFUIPlugin.getDefault().getBundle());
      return null;
    }
  }

  public static IMarker addScriptProblem(IResource resource,
                                         IResourceSlot scriptSlot,
                                         GroovyProblem problem)
  {
    try
    {
      return addGroovyProblem(SCRIPT_PROBLEM, resource, scriptSlot,
            problem);
    }
    catch (IOException e)
    {
      Logs.logError(e,
            "Error creating markers on " +
            resource.getFullPath().toString(),
            MFUIPlugin.getDefault().getBundle());
      return null;
    }
  }

  public static IMarker[] addTemplateProblems(IResource resource,
                                              List<GroovyProblem> problems)
  {
    try
    {
      List<IMarker> markers = new ArrayList<IMarker>();
      for (GroovyProblem problem : problems)
      {
        IMarker marker = addGroovyProblem(TEMPLATE_PROBLEM, resource, null, problem);
        if (marker != null)
        {
          markers.add(marker);
        }
      }
      return markers.toArray(new IMarker[markers.size()]);
    }
    catch (IOException e)
    {
      Logs.logError(e, "Error creating markers on " +
                       resource.getFullPath().toString(), MFUIPlugin.getDefault().getBundle());
      return null;
    }
  }

  private static IMarker addGroovyProblem(String type,
                                          IResource resource,
                                          IResourceSlot scriptSlot,
                                          GroovyProblem problem) throws IOException
  {
    // Compared by identity, so callers must pass the constants themselves.
    assert type == SCRIPT_PROBLEM || type == TEMPLATE_PROBLEM;
    try
    {
      IMarker marker = resource.createMarker(type);
      if (scriptSlot != null)
      {
        marker.setAttribute(FRAGMENT, scriptSlot.getFragmentKey());
        marker.setAttribute("LOCATIONS", scriptSlot.getLabel());
      }
      final int severity;
      // Any severity other than INFO and WARNING is reported as an error.
      switch (problem.getSeverity())
      {
        case INFO:
          severity = IMarker.SEVERITY_INFO;
          break;
        case WARNING:
          severity = IMarker.SEVERITY_WARNING;
          break;
        case ERROR:
        default:
          severity = IMarker.SEVERITY_ERROR;
      }
      marker.setAttribute(IMarker.SEVERITY, severity);
      marker.setAttribute(IMarker.MESSAGE, problem.getDescription());
      Span location = problem.getLocation();
      if (location != null)
      {
        positionMarker(marker, resource, scriptSlot, location);
      }
      return marker;
    }
    catch (CoreException e)
    {
      Logs.logError(e, "Error creating marker on " +
                       resource.getFullPath().toString(), MFUIPlugin.getDefault().getBundle());
      return null;
    }
  }

  public static void clearProblems(IResource resource)
  {
    try
    {
      // Deletes script problems, including subtypes (template problems), on this resource alone.
      resource.deleteMarkers(SCRIPT_PROBLEM, true, IResource.DEPTH_ZERO);
    }
    catch (CoreException e)
    {
      Logs.logError(e, "Error clearing markers on " +
                       resource.getFullPath().toString(), MFUIPlugin.getDefault().getBundle());
    }
  }

  public static void clearAllProblems(IResource resource)
  {
    try
    {
      // Deletes from the resource and every descendant.
      resource.deleteMarkers(SCRIPT_PROBLEM, true, IResource.DEPTH_INFINITE);
    }
    catch (CoreException e)
    {
      Logs.logError(e, "Error clearing markers on " +
                       resource.getFullPath().toString(), MFUIPlugin.getDefault().getBundle());
    }
  }

  private static void positionMarker(IMarker marker,
                                     IResource resource,
                                     IResourceSlot slot,
                                     Span location) throws CoreException,
                                                           IOException
  {
    // A negative count means the offset is unknown and must be computed by reading the text.
    int charStart = location.getStart().getCount();
    int charEnd = location.getEnd().getCount();
    if (charStart < 0 || charEnd < 0)
    {
      TrackingReader reader = null;
      // A marker with a fragment refers to slot text, so file contents are read only for markers
      // without one. With neither a file nor a slot no reader exists and the offsets stay unknown.
      if (resource instanceof IFile && marker.getAttribute(FRAGMENT) == null)
      {
        reader =
            new TrackingReader(new InputStreamReader(((IFile) resource).getContents()));
      }
      else if (slot != null)
      {
        reader = new TrackingReader(new StringReader(slot.getTextContent()));
      }
      if (reader != null)
      {
        try
        {
          // The start is read before the end on the same reader, because the reader only moves
          // forward.
          if (charStart < 0)
          {
            reader.readToPosition(location.getStart());
            charStart = reader.getPosition().getCount();
          }
          if (charEnd < 0)
          {
            // For entire-line spans the end position is shifted by a fixed delta before reading,
            // which changes where the character range stops.
            if (!location.isEntireLine())
            {
              reader.readToPosition(location.getEnd());
            }
            else
            {
              reader.readToPosition(location.getEnd()
                      .add(new PositionDelta(-1, 1, 0)));
            }
            charEnd = reader.getPosition().getCount();
          }
        }
        finally
        {
          IOUtils.closeQuietly(reader);
        }
      }
    }
    // IMarker line numbers are 1-based, so one is added to the span's line.
    marker.setAttribute(IMarker.LINE_NUMBER, location.getLine() + 1);
    // The range is set only when both ends are known; otherwise the marker carries just its line.
    if (charStart >= 0 && charEnd >= 0)
    {
      marker.setAttribute(IMarker.CHAR_START, charStart);
      marker.setAttribute(IMarker.CHAR_END, charEnd);
    }
  }
}
