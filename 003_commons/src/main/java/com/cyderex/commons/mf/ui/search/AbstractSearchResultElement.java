/*
 * Stores the display and navigation properties of one search hit behind final getters. Subclasses
 * fill them through protected setters while constructing the hit. Only the indirect flag and the
 * property tab id can be set from outside. remove detaches the hit from its
 * SearchResultElementsContainer by handing it a copy of its list without the hit.
 */
package com.cyderex.commons.mf.ui.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractSearchResultElement implements ISearchResultElement {

  private String location;

  private String graphEditorPath;

  private String graphEditorInputPath;

  private String name;

  private String publicTypeName;

  private String elementName;

  private Image image;

  private boolean isIndirect;

  private IProject project;

  private String propertyTabId;

  private final SearchResultElementsContainer searchResultElementsContainer;

  /**
   * The container may be null, in which case remove does nothing.
   */
  public AbstractSearchResultElement(
      SearchResultElementsContainer searchResultElementsContainer) {
    this.isIndirect = false;
    this.searchResultElementsContainer = searchResultElementsContainer;
  }

  @Override
  public abstract boolean belongsToOtherProject();

  protected final void setPublicTypeName(String publicTypeName) {
    this.publicTypeName = publicTypeName;
  }

  @Override
  public final String getPublicTypeName() {
    return publicTypeName;
  }

  protected final void setElementName(String elementName) {
    this.elementName = elementName;
  }

  @Override
  public final String getElementName() {
    return elementName;
  }

  protected final void setImage(Image image) {
    this.image = image;
  }

  @Override
  public final Image getImage() {
    return image;
  }

  @Override
  public final void setIndirect(boolean isIndirect) {
    this.isIndirect = isIndirect;
  }

  @Override
  public final boolean isIndirect() {
    return isIndirect;
  }

  protected final void setName(String name) {
    this.name = name;
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final String getGraphEditorPath() {
    return graphEditorPath;
  }

  protected final void setGraphEditorPath(String graphEditorPath) {
    this.graphEditorPath = graphEditorPath;
  }

  @Override
  public final String getGraphEditorInputPath() {
    return graphEditorInputPath;
  }

  protected final void setGraphEditorInputPath(String graphEditorInputPath) {
    this.graphEditorInputPath = graphEditorInputPath;
  }

  @Override
  public final String getLocation() {
    return location;
  }

  protected final void setLocation(String location) {
    this.location = location;
  }

  @Override
  public final IProject getProject() {
    return project;
  }

  protected final void setProject(IProject project) {
    this.project = project;
  }

  @Override
  public final void setPropertyTabId(String propertyTabId) {
    this.propertyTabId = propertyTabId;
  }

  /**
   * Returns an empty string instead of null when no tab id was set.
   */
  @Override
  public final String getPropertyTabId() {
    return StringUtils.defaultString(propertyTabId);
  }

  /**
   * Creates a new default marker creator on every call.
   */
  @Override
  public final ISearchElementMarkerCreator getMarkerCreator() {
    return new ISearchElementMarkerCreator.DefaultMarkerCreator(this);
  }

  /**
   * Hashes only the location, and a null location hashes to 0. Subclass equals methods must
   * compare at least the location to stay consistent with this.
   */
  @Override
  public int hashCode() {
    return ObjectUtils.hashCode(getLocation());
  }

  /**
   * Removal goes by equals, so the first equal hit in the list is removed, which need not be this
   * instance. The container's list is copied, the copy is edited and then passed back through
   * setResultElements, instead of the list being changed in place.
   */
  @Override
  public final void remove() {
    if (searchResultElementsContainer == null)
      return;
    List<ISearchResultElement> resultElements = searchResultElementsContainer
        .getResultElements();
    if (resultElements == null
        || resultElements.isEmpty()
        || !resultElements.contains(this)) {
      return;
    }
    resultElements = new ArrayList<ISearchResultElement>(resultElements);
    resultElements.remove(this);
    searchResultElementsContainer.setResultElements(resultElements);
  }
}
