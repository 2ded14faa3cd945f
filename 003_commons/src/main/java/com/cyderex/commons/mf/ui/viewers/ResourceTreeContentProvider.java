/*
 * Feeds tree viewers with workspace resources. A container's children are its members, narrowed by
 * an optional filter, and any other element is a leaf. The top-level elements, the child test and
 * the child list all go through the same member lookup, so the filter applies at every level of
 * the tree.
 */
package com.cyderex.commons.mf.ui.viewers;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * A content provider to be used by trees viewing IResource.
 *
 */
public class ResourceTreeContentProvider implements ITreeContentProvider {

  /**
   * Null means every member is shown.
   */
  private IFilter filter;

  /**
   * Constructs a new resource content provider without a filter
   */
  public ResourceTreeContentProvider() {
  }

  /**
   * Constructs a new resource content provider with a filter.
   *
   * @param filter
   */
  public ResourceTreeContentProvider(IFilter filter) {
    setFilter(filter);
  }

  /**
   * Sets resource filter
   * @param filter
   */
  public void setFilter(IFilter filter) {
    this.filter = filter;
  }

  @Override
  public Object[] getChildren(Object element) {
    if (element instanceof IContainer) {
      IContainer container = (IContainer) element;
      try {
        IResource[] resources = container.members();
        List<IResource> children = new ArrayList<IResource>(resources.length);
        for (int i = 0; i < resources.length; i++) {
          if (filter == null || filter.select(resources[i])) {
            children.add(resources[i]);
          }
        }
        return children.toArray();
      } catch (CoreException e) {
        // A container whose members cannot be read is shown as empty instead of breaking the
        // viewer.
        return ArrayUtils.EMPTY_OBJECT_ARRAY;
      }
    }
    return ArrayUtils.EMPTY_OBJECT_ARRAY;
  }

  @Override
  public boolean hasChildren(Object element) {
    // Builds the whole filtered child list just to test its size. A container whose members are
    // all filtered out therefore shows no expand arrow.
    if (getChildren(element).length > 0) {
      return true;
    }
    return false;
  }

  @Override
  public Object[] getElements(Object element) {
    return getChildren(element);
  }

  @Override
  public Object getParent(Object element) {
    // Expects every element to be an IResource, because anything else fails the cast.
    return ((IResource) element).getParent();
  }

  @Override
  public void dispose() {
  }

  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
  }
}
