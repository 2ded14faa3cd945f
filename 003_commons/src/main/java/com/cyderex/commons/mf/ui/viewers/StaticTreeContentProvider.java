/*
 * A tree content provider that builds the whole tree eagerly when the input changes and keeps it
 * fixed afterwards. Subclasses supply children through computeChildrenFor. A cache stores the
 * children of each node, and a map records each child's parent, so getParent and computePath work
 * without asking the subclass. Every input change clears both structures and walks the new tree
 * again.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public abstract class StaticTreeContentProvider implements ITreeContentProvider {


  private final Map<Object, Object> parentsMap = Maps.newHashMap();

  /**
   * Filling the cache for a parent also records that parent for each child. A null result from
   * computeChildrenFor becomes an empty array. A child already recorded under any parent makes the
   * checkState fail, so each element may appear only once in the tree.
   */
  private final LoadingCache<Object, Object[]> childrenCache = CacheBuilder.newBuilder().build(new CacheLoader<Object, Object[]>() {
    @Override
    public Object[] load(Object parent) throws Exception {
      Object[] children = computeChildrenFor(parent);
      if (children == null) {
        children = new Object[0];
      }
      for (final Object child: children) {
        Preconditions.checkState( !parentsMap.containsKey(child) );
        parentsMap.put(child, parent);
      }
      return children;
    }
  });

  private Object fCurrentInput;

  
  /**
   * Also runs on every input change, so handleDispose is called then as well as at viewer
   * disposal.
   */
  @Override
  public final void dispose() {
    childrenCache.invalidateAll();
    parentsMap.clear();
    handleDispose();
  }
  
  
  protected void handleDispose() {
    // do nothing
  }
  
  protected final Object getCurrentInput() {
    return fCurrentInput;
  }


  protected abstract Object[] computeChildrenFor(Object parent);


  @Override
  public final void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    dispose();
    fCurrentInput = newInput;
    handleInputChanged(viewer, oldInput, newInput);
    if (newInput != null) {
      load( newInput, Sets.newHashSet() );
    }
  }
  

  protected void handleInputChanged(Viewer viewer, Object oldInput, Object newInput) {
    // do nothing
  }


  /**
   * Depth-first walk that fills the cache and the parent map for every reachable node. Reaching an
   * element a second time, as in a cycle, fails with "Element already visited".
   */
  private void load(Object element, Set<Object> visitedElements) {
    Preconditions.checkState( !visitedElements.contains(element), "Element already visited");
    visitedElements.add(element);
    for (final Object child: getElements(element)) {
      load(child, visitedElements);
    }
  }

  @Override
  public final Object[] getElements(Object inputElement) {
    return childrenCache.getUnchecked(inputElement);
  }

  @Override
  public final Object[] getChildren(Object parentElement) {
    return getElements(parentElement);
  }

  @Override
  public final Object getParent(Object element) {
    return parentsMap.get(element);
  }

  /**
   * Calls getChildren, which computes and caches the children of an element the cache has not yet
   * seen.
   */
  @Override
  public final boolean hasChildren(Object element) {
    final Object[] children = getChildren(element);
    if (children == null || children.length <= 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Builds the path from the root down, with the element last. The input itself has no recorded
   * parent, so for input, A and B, where A is a child of the input and B a child of A,
   * computePath(B) returns [input, A, B].
   */
  public final List<?> computePath(Object element) {
    if (element == null) {
      return null;
    }
    List path = Lists.newArrayList(element);
    Object parent = parentsMap.get(element);
    if (parent != null) {
      List superPath = computePath(parent);
      if (superPath != null) {
        path.addAll(0,superPath);
      }
    }
    return path;
  }

}
