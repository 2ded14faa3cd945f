/*
 * Builds a search hit for one model element. At construction it fills the inherited display
 * properties (label, image, XPath location, type name, name, graph editor paths) from abstract
 * compute methods. The constructor first lets a subclass swap the matched element for a selectable
 * one. It then records a SearchResultElementId that holds an Info snapshot of that element plus
 * one Info per ancestor, skipping bag ancestors. Hits are equal by runtime class, file and
 * location, while ids are equal by the element's own Info alone.
 */
package com.cyderex.commons.mf.ui.search;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractMFSearchResultElement extends
    AbstractSearchResultElement {

  protected final IFile file;

  protected final SearchResultElementId searchResultElementId;

  private final String modelId;

  /**
   * The model id comes from the element as passed, before getSelectableElement may replace it. It
   * must be non-empty, or an IllegalStateException is thrown. The compute methods run here and
   * again for each Info, before the subclass constructor body, so implementations should depend
   * only on their arguments.
   */
  public AbstractMFSearchResultElement(IMFElement element, IFile file,
      SearchResultElementsContainer searchResultElementsContainer) {
    super(searchResultElementsContainer);
    this.modelId = element.getModelId();
    Preconditions.checkState(!Strings.isNullOrEmpty(modelId));
    this.file = file;
    IProject project = file.getProject();
    element = getSelectableElement(element);
    Preconditions.checkNotNull(element);
    this.searchResultElementId = new SearchResultElementId(element, file);
    setProject(project);
    setName(computeLabel(element, file));
    setImage(computeImage(element, file));
    setLocation(element.getXPath());
    setPublicTypeName(element.getPublicType().getName());
    setElementName(element.valueOf("@name"));
    setGraphEditorPath(computeGraphEditorPath(element));
    setGraphEditorInputPath(computeGraphEditorInputPath(element));
  }

  @Override
  public final String getModelId() {
    return modelId;
  }

  /**
   * Hook for choosing which element the hit points at. A null return fails the checkNotNull below.
   */
  protected IMFElement getSelectableElement(IMFElement element) {
    return element;
  }

  @Override
  public final IFile getFile() {
    return file;
  }

  @Override
  public boolean belongsToOtherProject() {
    return false;
  }

  /**
   * Returns the nearest ancestor that is not an IBag by recursing past bags. For C whose parent is
   * bag B, whose parent is A, it returns A. It returns null for null input or when the walk
   * reaches an element without a parent.
   */
  protected IMFElement computeParentMFElement(IMFElement element) {
    if (element == null)
      return null;
    IMFElement parent = element.getParentElement();
    if (parent instanceof IBag) {
      parent = computeParentMFElement(parent);
    }
    return parent;
  }

  public final SearchResultElementId getSearchResultElementId() {
    return searchResultElementId;
  }

  public abstract String computeLabel(IMFElement element, IFile file);

  public abstract Image computeImage(IMFElement element, IFile file);

  public abstract String computeGraphEditorPath(IMFElement element);

  public abstract String computeGraphEditorInputPath(IMFElement element);

  /**
   * Identifies a hit by the Info of its element; equals and hashCode ignore the parent list.
   */
  public final class SearchResultElementId {

    public final SearchResultElementId.Info info;

    private final List<SearchResultElementId.Info> parentInfoList = new ArrayList<SearchResultElementId.Info>();

    private SearchResultElementId(SearchResultElementId.Info info) {
      this.info = info;
      assert this.info != null;
    }

    /**
     * Builds the chain upward from the element, inserting each Info at index 0. The list therefore
     * runs from the topmost ancestor down to the element itself. For A > bag B > C it holds
     * Info(A), then Info(C).
     */
    private SearchResultElementId(IMFElement element, IFile file) {
      info = new SearchResultElementId.Info(element, file);
      for (IMFElement e = element; e != null; e = computeParentMFElement(e)) {
        SearchResultElementId.Info tempInfo = new SearchResultElementId.Info(e,
            file);
        Assert.isNotNull(Boolean.valueOf(!parentInfoList.contains(tempInfo)),
            tempInfo + " already registered");
        parentInfoList.add(0, tempInfo);
      }

    }

    public List<SearchResultElementId.Info> getParentIds() {
      return parentInfoList;
    }

    @Override
    public int hashCode() {
      return info.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof SearchResultElementId)) {
        return false;
      } else {
        SearchResultElementId other = (SearchResultElementId) obj;
        return info.equals(other.info);
      }
    }

    /**
     * Snapshot of one element's display data, taken when the hit is created. Its modelId is read
     * from the public type, not from the element instance.
     */
    public final class Info {

      public final IFile file;

      public final String id;

      public final String elementId;

      public final String elementName;

      public final String label;

      public final Image image;

      public final Class<? extends IMFElement> publicType;

      public final String graphEditorPath;

      public final String graphEditorInputPath;

      public final String modelId;

      public Info(IMFElement element, IFile file) {
        this.file = file;
        id = StringUtils.defaultString(element.getXPath());
        elementId = element.valueOf("@id");
        elementName = element.valueOf("@name");
        label = computeLabel(element, file);
        image = computeImage(element, file);
        publicType = element.getPublicType();
        modelId = MFElementHelper.readModelId(publicType);
        graphEditorPath = computeGraphEditorPath(element);
        graphEditorInputPath = computeGraphEditorInputPath(element);
      }

      /**
       * Hashes only the XPath id. This stays consistent with equals, which also requires equal
       * label, image and file.
       */
      @Override
      public int hashCode() {
        return id.hashCode();
      }

      @Override
      public boolean equals(Object obj) {
        if (!(obj instanceof SearchResultElementId.Info))
          return false;
        SearchResultElementId.Info other = (SearchResultElementId.Info) obj;
        if (!ObjectUtils.equals(id, other.id))
          return false;
        if (!ObjectUtils.equals(label, other.label))
          return false;
        if (!ObjectUtils.equals(image, other.image))
          return false;
        if (!ObjectUtils.equals(file, other.file))
          return false;
        else
          return true;
      }

      @Override
      public String toString() {
        return super.toString() + "  " + label + "  [" + id + "]";
      }

    }

  }

  /**
   * Two hits are equal when they share runtime class, file and location. The inherited hashCode
   * hashes only the location, so equal hits share a hash.
   */
  @Override
  public boolean equals(Object elem) {
    if (elem == null)
      return false;
    if (!getClass().equals(elem.getClass()))
      return false;
    AbstractMFSearchResultElement otherElem = (AbstractMFSearchResultElement) elem;
    if (ObjectUtils.equals(file, otherElem.file)
        && ObjectUtils.equals(getLocation(), otherElem.getLocation())) {
      return true;
    }
    return false;
  }
}
