/*
 * Records quick-fix resolutions as numbered attributes on an Eclipse problem marker, then rebuilds
 * them as resolution objects for the UI. addResolution appends entry n under keys built from
 * RESOLUTION_PREFIX plus n. Each entry stores the fix class name, an optional label and each
 * parameter, and the call raises the stored highest index. getResolutions walks indexes 0 through
 * that highest index and asks the subclass to load each class, find the marked elements and build
 * each resolution. hasResolution scans the same keys for a class name, so writer and readers
 * depend only on this shared key layout.
 */
package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.core.resources.StandardValidator.AbstractValidatorProblemFix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator;

public abstract class StandardResolutionGenerator<E> implements IMarkerResolutionGenerator {

  private static final String RESOLUTION_PREFIX = "mfresolution.";
  /**
   * Holds the highest index written so far. When it is absent the default of -1 applies, so a
   * marker with no resolutions runs no loop passes.
   */
  private static final String RESOLUTION_INDEX = RESOLUTION_PREFIX + ".index";
  private static final String CLASS_PART = ".class";
  private static final String LABEL_PART = ".label";
  private static final String PARAM_PART = ".param.";

  private final IMarkerResolution[] EMPTY_RESOLUTION_ARRAY = new IMarkerResolution[0];
  /**
   * This one shared list is returned for every marker that has nothing to offer.
   */
  private final List<AbstractStandardResolution<E>> EMPTY_RESOLUTION_LIST = new ArrayList<AbstractStandardResolution<E>>();


  public final IMarkerResolution[] getResolutions(IMarker marker) {
    // Passes no class filter, so every stored resolution is offered.
    return this.getResolutions(marker, null).toArray(EMPTY_RESOLUTION_ARRAY);
  }

  /**
   * Returns one resolution per stored index whose class loads and, when acceptedFixClass is
   * non-null, equals it. An index whose class fails to load, or whose attributes cannot be read,
   * is logged and skipped.
   */
  public final List<AbstractStandardResolution<E>> getResolutions(IMarker marker, Class<? extends AbstractValidatorProblemFix<E>> acceptedFixClass) {
    if (marker == null) {
      return EMPTY_RESOLUTION_LIST;
    }

    // With no elements behind the marker there is nothing to fix, so no resolution is built at
    // all.
    final List<E> elements = this.retrieveElements(marker);
    if (elements == null || elements.isEmpty()) {
      return EMPTY_RESOLUTION_LIST;
    }

    final List<AbstractStandardResolution<E>> result = new ArrayList<AbstractStandardResolution<E>>();
    int maxIndex = marker.getAttribute(RESOLUTION_INDEX, -1);
    for (int index = 0; index <= maxIndex; index++) {
      final String prefix = RESOLUTION_PREFIX + Integer.toString(index);
      final String className = marker.getAttribute(prefix + CLASS_PART, "");
      final String paramPrefix = prefix + PARAM_PART;
      Class<? extends AbstractValidatorProblemFix<E>> fixClass = null;
      if (className != null) {
        try {
          fixClass = this.getResolutionClass(className);
        } catch (Throwable e) {
          Logs.logError(e, "Error instantiating resolution", MFUIPlugin.getDefault().getBundle());
          continue;
        }
      }
      if (acceptedFixClass != null && !acceptedFixClass.equals(fixClass)) {
        continue;
      }

      String label;
      Map<String, String> params;
      try {
        label = marker.getAttribute(prefix + LABEL_PART, null);
        params = new HashMap<String, String>();
        // Parameter names are recovered by a prefix match over all marker attributes. The trailing
        // dot in the prefix keeps index 1 from picking up the keys of index 10.
        for (Map.Entry<?, ?> attr : marker.getAttributes().entrySet()) {
          final String key = attr.getKey().toString();
          if (key.startsWith(paramPrefix)) {
            String name = StringUtils.substringAfter(key, paramPrefix);
            params.put(name, attr.getValue().toString());
          }
        }
        // Entries without parameters pass null, not an empty map, to createResolution.
        if (params.size() <= 0) {
           params = null;
        }
      } catch (CoreException e) {
        Logs.logError(e, "Error reading resolution parameters", MFUIPlugin.getDefault().getBundle());
        continue;
      }

      AbstractStandardResolution<E> resolution = this.createResolution(marker, fixClass, label, params, this);
      result.add(resolution);
    }

    return result;
  }


  protected abstract AbstractStandardResolution<E> createResolution(IMarker marker,
      Class<? extends AbstractValidatorProblemFix<E>> fixClass, String label, Map<String, String> params,
      StandardResolutionGenerator<E> generator);


  protected abstract Class<? extends AbstractValidatorProblemFix<E>> getResolutionClass(String className)
	  throws ClassNotFoundException, ClassCastException;


  public abstract List<E> retrieveElements(IMarker marker);


  static void addResolution(IMarker marker, Class<? extends AbstractValidatorProblemFix<?>> fixClass, String label, Map<String, String> params) {
    if (marker == null || fixClass == null) {
      return;
    }

    // Example: the first call finds no index, so -1 + 1 gives 0 and the entry is written under
    // "mfresolution.0". The next call writes under index 1.
    int index = marker.getAttribute(RESOLUTION_INDEX, -1) + 1;
    final String className = fixClass.getName();
    final String prefix = RESOLUTION_PREFIX + Integer.toString(index);
    final String paramPrefix = prefix + PARAM_PART;

    try {
      // The index is raised even when label and params are absent, so getResolutions still visits
      // this entry.
      marker.setAttribute(RESOLUTION_INDEX, index);
      marker.setAttribute(prefix + CLASS_PART, className);
      if (label != null) {
        marker.setAttribute(prefix + LABEL_PART, label);
      }
      if (params == null) {
        return;
      }
      for (Map.Entry<String, String> entry : params.entrySet()) {
        marker.setAttribute(paramPrefix + entry.getKey(), entry.getValue());
      }
    } catch (CoreException e) {
      Logs.logError(e, "Cannot add resolution to problem marker", MFUIPlugin.getDefault().getBundle());
    }
  }


  static boolean hasResolution(IMarker marker, Class<? extends AbstractValidatorProblemFix<?>> fixClass) {
    if (marker == null || fixClass == null) {
      return false;
    }

    int maxIndex = marker.getAttribute(RESOLUTION_INDEX, -1);
    for (int i = 0; i <= maxIndex; i++) {
      String markerFixClass = marker.getAttribute(RESOLUTION_PREFIX + Integer.toString(i) + CLASS_PART, "");
      // Matches by fully qualified class name, which is what addResolution writes.
      if (fixClass.getName().equals(markerFixClass)) {
        return true;
      }
    }

    return false;
  }

}
