/*
 * Records one navigation-history entry for a multi-editor, backed by a marker model that names the
 * graph editor, its input, the selected element locations, the property tab and the view area.
 * When the workbench pushes a new location, mergeInto decides whether it can be folded into the
 * current entry and, if so, copies its data over the current entry's marker model. restoreLocation
 * replays an entry by jumping the active multi-editor to the marker the model builds, while
 * saveState and restoreState persist the model through a memento and mark it broken when restoring
 * fails.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Objects;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.NavigationLocation;

public final class MFNavigationLocation extends NavigationLocation {
  /**
   * Set to null by dispose; a broken model is skipped by restore and save.
   */
  private MFNavigationLocationProvider.MFNavigationMarkerModel markerModel;

  public MFNavigationLocation(MFMultiEditor multiEditor, MFNavigationLocationProvider.MFNavigationMarkerModel markerModel) {
    super(multiEditor);
    this.markerModel = markerModel;
  }

  public void dispose() {
    super.dispose();
    this.markerModel = null;
  }

  /**
   * Errors from the merge are logged and count as not merged; in debug mode the outcome and both
   * locations are written to the navigation history log.
   */
  public boolean mergeInto(INavigationLocation currentLocation) {
    MFNavigationLocation.MergeResult result = null;
    String oldCurrentLocationAsString = null;
    if (MFUIDebug.NAVIGATION_HISTORY.isEnabled()) {
      oldCurrentLocationAsString = String.valueOf(currentLocation);
    }

    String markerInfo;
    try {
      result = this.doMergeInto(currentLocation);
    } catch (Throwable e) {
      Logs.logError(e, MFUIPlugin.getDefault().getBundle());
    } finally {
      if (MFUIDebug.NAVIGATION_HISTORY.isEnabled()) {
        markerInfo = " [" + this.markerModel.id + " => " + (currentLocation instanceof MFNavigationLocation ? ((MFNavigationLocation)currentLocation).markerModel.id : "???") + "] ";
        if (result != null && !result.merged) {
          MFUIDebug.NAVIGATION_HISTORY.debug(result + markerInfo + " new loc. :\n" + this);
        } else if (result != null && !result.changed) {
          MFUIDebug.NAVIGATION_HISTORY.debug(result + markerInfo + " current loc. :\n" + currentLocation);
        } else {
          MFUIDebug.NAVIGATION_HISTORY.debug(result + markerInfo + " new loc. into the current loc. :\n" + this + "VS\n" + currentLocation + "from old current loc. :\n" + oldCurrentLocationAsString);
        }
      }

    }

    // The workbench keeps a separate history entry unless the merge succeeded, whether or not
    // anything changed.
    return result != null && result.merged;
  }

  private MFNavigationLocation.MergeResult doMergeInto(INavigationLocation currentLocation) {
    // Only two locations of this exact class with the same graph editor path, input path and extra
    // info can merge.
    if (currentLocation != null && this.getClass() == currentLocation.getClass()) {
      MFNavigationLocationProvider.MFNavigationMarkerModel currentMarkerModel = ((MFNavigationLocation)currentLocation).markerModel;
      if (!ObjectUtils.equals(this.markerModel.getGraphEditorPath(), currentMarkerModel.getGraphEditorPath())) {
        return MFNavigationLocation.MergeResult.NOT_MERGED;
      } else if (!ObjectUtils.equals(this.markerModel.getGraphEditorInputPath(), currentMarkerModel.getGraphEditorInputPath())) {
        return MFNavigationLocation.MergeResult.NOT_MERGED;
      } else if (!ObjectUtils.equals(this.markerModel.getExtraInfo(), currentMarkerModel.getExtraInfo())) {
        return MFNavigationLocation.MergeResult.NOT_MERGED;
      } else {
        Set<String> locations = this.markerModel.getLocations();
        Set<String> currentLocations = currentMarkerModel.getLocations();
        Set<String> newLocations;
        // Equal sets keep the current set; if this set contains the current one, it replaces it;
        // if it is a strict subset, it replaces it only when it holds more than one element. For
        // example, current {a,b,c} with new {a,b} merges to {a,b}, new {a} is not merged, and new
        // {a,b,c,d} merges to {a,b,c,d}.
        if (ObjectUtils.equals(locations, currentLocations)) {
          newLocations = currentLocations;
        } else {
          if (locations.containsAll(currentLocations)) {
            newLocations = locations;
          } else {
            if (!currentLocations.containsAll(locations) || locations.size() <= 1) {
              return MFNavigationLocation.MergeResult.NOT_MERGED;
            }

            newLocations = locations;
          }
        }

        // This location's property tab always wins, even when it is null.
        String propertyTabId = this.markerModel.getPropertyTabId();
        String newPropertyTabId = propertyTabId;
        MFMultiEditor.ClientAreaGraphInfo clientAreaGraphInfo = this.markerModel.getClientAreaGraphInfo();
        MFMultiEditor.ClientAreaGraphInfo currentClientAreaGraphInfo = currentMarkerModel.getClientAreaGraphInfo();
        // The view area of this location is used when present; otherwise the current entry keeps
        // its own.
        MFMultiEditor.ClientAreaGraphInfo newClientAreaGraphInfo = clientAreaGraphInfo != null ? clientAreaGraphInfo : currentClientAreaGraphInfo;
        boolean changed = false;
        // Changes are detected by comparing each value's marker string before and after the
        // setter, not the objects themselves.
        String oldLocationsAsMarkerValue = currentMarkerModel.getLocationsAsMarkerValue();
        currentMarkerModel.setLocations(newLocations);
        changed |= !Objects.equal(oldLocationsAsMarkerValue, currentMarkerModel.getLocationsAsMarkerValue());
        String oldClientAreaGraphInfoAsMarkerValue = currentMarkerModel.getClientAreaGraphInfoAsMarkerValue();
        currentMarkerModel.setClientAreaGraphInfo(newClientAreaGraphInfo);
        changed |= !Objects.equal(oldClientAreaGraphInfoAsMarkerValue, currentMarkerModel.getClientAreaGraphInfoAsMarkerValue());
        String oldPropertyTabId = currentMarkerModel.getPropertyTabId();
        currentMarkerModel.setPropertyTabId(newPropertyTabId);
        changed |= !Objects.equal(oldPropertyTabId, currentMarkerModel.getPropertyTabId());
        String currentDataModelLabel = StringUtils.defaultString(currentMarkerModel.getLabelAsText());
        String dataModelLabel = StringUtils.defaultString(this.markerModel.getLabelAsText());
        // Labels are compared with null treated as empty; if they differ, the merged entry no
        // longer has one fitting label, so it is cleared.
        if (!currentDataModelLabel.equals(dataModelLabel)) {
          currentMarkerModel.setLabelAsText((String)null);
        }

        return changed ? MFNavigationLocation.MergeResult.MERGED_CHANGING : MFNavigationLocation.MergeResult.MERGED_NO_CHANGING;
      }
    } else {
      return MFNavigationLocation.MergeResult.NOT_MERGED;
    }
  }

  public void restoreLocation() {
    try {
      // A disposed location has a null marker model, so this check also covers calls after
      // dispose.
      if (this.markerModel == null || this.markerModel.isBroken()) {
        return;
      }

      final IEditorPart editor = Workbenches.getActiveEditor();
      if (!(editor instanceof MFMultiEditor)) {
        return;
      }

      // The jump runs through executePreservingHistory, so replaying a history entry goes through
      // that path rather than as an ordinary navigation.
      MFSelectionValidatorManager.getDefault().executePreservingHistory(new Runnable() {
        public void run() {
          MFMultiEditor multiEditor = (MFMultiEditor)editor;
          IProject project = multiEditor.getModelFile().getProject();
          if (MFUIDebug.NAVIGATION_HISTORY.isEnabled()) {
            MFUIDebug.NAVIGATION_HISTORY.debug("goto navigation marker for project " + project + ":\n" + markerModel);
          }

          multiEditor.gotoMarker(markerModel.getMarker(project));
        }
      });
    } catch (Throwable e) {
      Logs.logError(e, MFUIPlugin.getDefault().getBundle());
    }

  }

  public void restoreState(IMemento memento) {
    try {
      // Any exception while restoring marks the model broken, so later restores and saves skip it.
      if (this.markerModel.isBroken()) {
        return;
      }

      this.markerModel.restoreState(memento);
    } catch (Exception e) {
      this.markerModel.setBroken();
    }

  }

  public void saveState(IMemento memento) {
    if (!this.markerModel.isBroken()) {
      this.markerModel.saveState(memento);
      // Reads the saved state straight back, so a model whose saved form cannot be restored is
      // marked broken at save time.
      this.restoreState(memento);
    }
  }

  public void update() {
  }

  /**
   * Adds the marker label if there is one, otherwise the element count when more than one is
   * selected: a base text of "Diagram" with no label and three locations gives "Diagram (3
   * elements)". A blank base text is returned unchanged.
   */
  public String getText() {
    String text = super.getText();
    if (!StringUtils.isBlank(text) && this.markerModel != null) {
      String labelText = this.markerModel.getLabelAsText();
      if (!StringUtils.isBlank(labelText)) {
        text = text + " > " + labelText;
      } else {
        int elementsCount = this.markerModel.getLocations().size();
        if (elementsCount > 1) {
          text = text + " (" + elementsCount + " elements)";
        }
      }
    }

    return text;
  }

  public String toString() {
    return super.toString() + " " + this.markerModel;
  }

  /**
   * merged decides what mergeInto returns; changed only selects which debug message is written.
   */
  private static enum MergeResult {
    NOT_MERGED(false, false),
    MERGED_CHANGING(true, true),
    MERGED_NO_CHANGING(true, false);

    private final boolean merged;
    private final boolean changed;

    private MergeResult(boolean merged, boolean changed) {
      this.merged = merged;
      this.changed = changed;
    }
  }
}
