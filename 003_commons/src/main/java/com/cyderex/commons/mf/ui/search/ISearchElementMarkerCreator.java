package com.cyderex.commons.mf.ui.search;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

public interface ISearchElementMarkerCreator {

  /**
   * Creates a marker for grahpical editor, if is applicable and returns it.
   * @return marker
   * @throws CoreException
   */
  public IMarker createMarker() throws CoreException;

  /**
   * Simplest {@link ISearchElementMarkerCreator} that uses the simplest, default {@link ISearchResultElement} methods to create
   * Eclipse workspace marker.<br>
   * Obviously, if current {@link ISearchResultElement} does not provide such a value (i.e. no {@link IProject} associated) it fails to create the
   * default {@link IMarker}.
   *
   */
  public class DefaultMarkerCreator implements ISearchElementMarkerCreator {

    private final ISearchResultElement searchResultElement;

    public DefaultMarkerCreator(ISearchResultElement searchResultElement) {
      this.searchResultElement = searchResultElement;
    }

    @Override
    public final IMarker createMarker() throws CoreException {
      IMarker marker = null;
      marker = searchResultElement.getFile().createMarker("org.eclipse.search.searchmarker");
      marker.setAttribute("LOCATIONS", searchResultElement.getLocation());
      marker.setAttribute("GRAPHEDITOR_PATH", searchResultElement.getGraphEditorPath());
      marker.setAttribute("GRAPHEDITOR_INPUT_PATH", searchResultElement.getGraphEditorInputPath());
      marker.setAttribute("PROPERTY_TAB_ID", searchResultElement.getPropertyTabId());
      return marker;
    }

  }

}
