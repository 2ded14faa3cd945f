package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Utility content-provider class to extend if you need to easily display a
 * tree whose nodes have a backing-object structure.
 * This class/tree maintains the parent inside its cache and reuses the
 * computed children.
 */
public abstract class TreeCacheContentProvider<E> implements ITreeContentProvider {

  /**
   * Children of each parent are computed once; parentCache is the reverse mapping, filled as
   * children are requested.
   */
  private final Map<E, Collection<E>> cache = Maps.newHashMap();
  private final Map<E, E> parentCache = Maps.newHashMap();

  /**
   * Must return a non-null collection (empty for leaves); null fails when iterated below.
   */
  public abstract Collection<E> computeChildren(E parent);

  private final Collection<E> getChildrenAsList(Object parentElement) {
    E eParent = (E) parentElement;
    // use the keyset since a children list could be empty
    if( !cache.keySet().contains(eParent) ) {
      Collection<E> children = computeChildren(eParent);
      cache.put(eParent, children);
      for( E child : children ) {
        // Each element may have only one parent, and may appear once in its parent's list;
        // otherwise IllegalStateException.
        Preconditions.checkState(!parentCache.keySet().contains(child));
        parentCache.put(child, eParent);
      }
    }
    return cache.get(parentElement);
  }

  @Override
  public final E getParent(Object element) {
    E e = (E) element;
    return parentCache.get(e);
  }

  @Override
  public final Object[] getElements(Object inputElement) {
    Collection<E> list = getChildrenAsList(inputElement);
    if( list != null ) {
      return list.toArray();
    }
    return new Object[0];
  }

  @Override
  public final Object[] getChildren(Object parentElement) {
    return getElements(parentElement);
  }

  public final boolean hasChildren(Object element) {
    if( getElements(element).length > 0 )
      return true;
    else
      return false;
  }

  public void dispose() {
    cache.clear();
    parentCache.clear();
  }

  @Override
  public final void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    if( clearCacheWhenInputChanged() ) {
      cache.clear();
      parentCache.clear();
    }
  }

  /**
   * Override to return false to keep computed children across input changes.
   */
  protected boolean clearCacheWhenInputChanged() {
    return true;
  }

}
