/*
 * Turns the workspace problem markers of an editor's project into per-location warning records for
 * an editor layer. getWarnings reads the problem markers under the project of the file being
 * edited. It keeps those that are errors or warnings and carry a non-blank LOCATIONS attribute,
 * and wraps each in an MFWarningLayerInfo that may hold a quick-fix resolution. The records are
 * gathered in an MFWarningLayerInfoSet, both as one flat set and grouped by location string, so a
 * caller can look up the problems for one element. GraphEditorFileFilter gives file filters a
 * lazily resolved, cached handle to the file behind a graph editor.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.core.resources.AbstractStandardResolution;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.ide.IDE;

public class MFWarningLayerHelper {

  /**
   * Holds the collected records twice, as a flat set and indexed by location;
   * addMFWarningLayerInfo keeps both in step, and only getWarnings calls it.
   */
  public final static class MFWarningLayerInfoSet {
    /**
     * Records equal by location, message and severity flags collapse here, so a second marker with
     * the same text and severity at the same place adds nothing.
     */
    final Set<MFWarningLayerInfo>               warningLayerInfoSet = new HashSet<MFWarningLayerInfo>();
    final Map<String, Set<MFWarningLayerInfo>>  map = new HashMap<String, Set<MFWarningLayerInfo>>();

    private final void addMFWarningLayerInfo(MFWarningLayerInfo mfWarningLayerInfo) {
      this.warningLayerInfoSet.add(mfWarningLayerInfo);
      // Each location maps to its own set, created on first use of that location.
      Set<MFWarningLayerInfo> set = this.map.get(mfWarningLayerInfo.location);
      if (set == null) {
        set = new HashSet<MFWarningLayerInfo>();
        this.map.put(mfWarningLayerInfo.location, set);
      }
      set.add(mfWarningLayerInfo);
    }

    /**
     * Returns null, not an empty set, for a location with no recorded problem.
     */
    public final Set<MFWarningLayerInfo> getInfo(String name) {
      return this.map.get(name);
    }
  }

  /**
   * One problem marker reduced to what a layer needs; equality uses location, message and both
   * flags, but not the resolution or the marker.
   */
  public final static class MFWarningLayerInfo {
    public final String               location;
    public final String               message;
    public final String               wrappedMessage;
    public final boolean              isError;
    public final boolean              isWarning;
    public final AbstractStandardResolution<?> resolution;
    public final IMarker              markerToFix;

    public MFWarningLayerInfo(String location, String message, boolean isError, boolean isWarning, AbstractStandardResolution<?> resolution, IMarker markerToFix) {
      super();
      // Null inputs become empty strings, so hashCode and equals can call methods on them without
      // null checks.
      this.location = StringUtils.defaultString(location);
      this.message = StringUtils.defaultString(message);
      // Copy of the message word-wrapped at 40 columns, using the platform line separator between
      // lines.
      this.wrappedMessage = WordUtils.wrap(this.message, 40);
      this.isError = isError;
      this.isWarning = isWarning;
      this.resolution = resolution;
      this.markerToFix = markerToFix;
    }

    /**
     * A fix can be offered only when both the resolution and the marker it applies to were found.
     */
    public final boolean hasResolution() {
      return (this.markerToFix != null && this.resolution != null);
    }

    @Override
    public int hashCode() {
      // Hashing on location alone stays consistent with equals, since equal records always share a
      // location.
      return this.location.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof MFWarningLayerInfo == false)
        return false;
      MFWarningLayerInfo other = (MFWarningLayerInfo) obj;
      if (other.isError != this.isError)
        return false;
      if (other.isWarning != this.isWarning)
        return false;
      if (other.location.equals(this.location) == false)
        return false;
      if (other.message.equals(this.message) == false)
        return false;
      return true;
    }
  }

  public interface IWarningFileFilter {
    public boolean accept(IFile file);
  }

  /**
   * Base for file filters tied to one graph editor; the editor is required, and the editor's file
   * is looked up only once.
   */
  public static abstract class GraphEditorFileFilter implements IWarningFileFilter {
    private final MFGraphEditor graphEditor;
    private IFile editorFile = null;
    private boolean initDone = false;

    public GraphEditorFileFilter(MFGraphEditor graphEditor) {
      super();
      this.graphEditor = graphEditor;
      Assert.isNotNull(graphEditor);
    }

    protected final MFGraphEditor getGraphEditor() {
      return this.graphEditor;
    }

    protected final IFile getEditorFile() {
      // The lookup runs on the first call only; initDone is set even when the lookup fails or
      // finds no file, so a null result is cached as well.
      if (!this.initDone) {
        try {
          // The file comes from the multi-page editor the graph editor adapts to; with no such
          // editor or a non-file input the result stays null.
          MFMultiEditor multiEditor = (MFMultiEditor)this.getGraphEditor().getAdapter(MFMultiEditor.class);        
          IEditorInput editorInput = (multiEditor != null) ? multiEditor.getEditorInput() : null;
          if (editorInput instanceof IFileEditorInput) {
            this.editorFile = ((IFileEditorInput) editorInput).getFile();
          }
        }
        catch (Throwable th) {
          Logs.logError(th, MFUIPlugin.getDefault().getBundle());
        }
        this.initDone = true;
      }
      return this.editorFile;
    }

  }

  /**
   * Collects the error and warning markers of the project of the edited file.
   *
   * @param multiEditor
   * @return
   */
  public static MFWarningLayerInfoSet getWarnings(MFMultiEditor multiEditor) {
    // Returns an empty set, not null, when the input is not a file or the marker search fails.
    MFWarningLayerInfoSet warningLayerInfoList = new MFWarningLayerInfoSet();
    IMarker[] markers = null;
    IEditorInput editorInput = multiEditor.getEditorInput();
    IFile file = null;
    if (editorInput instanceof IFileEditorInput) {
      IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;
      file = fileEditorInput.getFile();
      if (file != null) {
        IProject project = file.getProject();
        try {
          // Matches the problem marker type and all its subtypes on every resource under the
          // project, not only on the edited file.
          markers = project.findMarkers("org.eclipse.core.resources.problemmarker", true, IResource.DEPTH_INFINITE);
        }
        catch (Throwable th) {
          Logs.logError(th, MFUIPlugin.getDefault().getBundle());
        }
      }
    }
    if (markers != null) {
      for (IMarker marker : markers) {
        // A missing severity reads as 0. With the IMarker values, 2 sets isError and 1 sets
        // isWarning; 0 (info) passes neither test and the marker is skipped.
        int severity = marker.getAttribute(IMarker.SEVERITY, 0);
        boolean isError = ((severity & IMarker.SEVERITY_ERROR) != 0);
        boolean isWarning = ((severity & IMarker.SEVERITY_WARNING) != 0);
        if (isError || isWarning) {
          String locations = marker.getAttribute("LOCATIONS", "");
          String message = marker.getAttribute("message", "");
          IMarker markerToFix = null;
          // Markers without a LOCATIONS value are left out, since they cannot be tied to an
          // element.
          if (StringUtils.isNotBlank(locations)) {
            AbstractStandardResolution<?> abstractStandardResolution = null;
            try {
              IMarkerResolution[]  resolutions = IDE.getMarkerHelpRegistry().getResolutions(marker);
              // Only the first resolution offered is used, and only when it is an
              // AbstractStandardResolution; otherwise the record carries no fix.
              if (resolutions != null && resolutions.length > 0 && resolutions[0] instanceof AbstractStandardResolution) {
                abstractStandardResolution = (AbstractStandardResolution<?>)resolutions[0];
                markerToFix = marker;
              }
            }
            catch (Throwable th) {
              // A failed resolution lookup is logged and the record is still added below, just
              // without a fix.
              Logs.logError(th, MFUIPlugin.getDefault().getBundle());
            }
            warningLayerInfoList.addMFWarningLayerInfo(new MFWarningLayerInfo(locations, message, isError, isWarning, abstractStandardResolution, markerToFix));
          }
        }
      }
    }
    return warningLayerInfoList;
  }
}
