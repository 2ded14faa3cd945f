/*
 * Builds and caches the tree that a JFace tree viewer shows for an Eclipse search result. The
 * first query after the input changes triggers fillMaps. Containers of search result elements are
 * regrouped into DefaultSearchNode hierarchies along each element's parent ids, and any other node
 * gets its children from the subclass's computeChildren. The resulting parent and child maps, each
 * child array sorted by category and then label, answer getChildren, getParent and getTreePath. A
 * depth-first numbering fills the objects list in display order. removeFromwView edits these maps
 * in place, and the nested label providers render nodes, graying those that are not themselves
 * matches.
 */
package com.cyderex.commons.mf.ui.search;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.search.AbstractMFSearchResultElement.SearchResultElementId;
import com.cyderex.commons.mf.ui.search.AbstractMFSearchResultElement.SearchResultElementId.Info;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * You must extend this class while you have to create a search tree with map of its attributes (children, object, parent...)
 *
 */

public abstract class AbstractSearchTreeProvider implements ITreeContentProvider {

  /**
   * Sorts every array passed to registerChildren: first by the registry category of a node's model
   * type, then by the text from getLabelProvider.
   */
  private final _Comparator comparator = new _Comparator(getLabelProvider());

  // Key of these maps is tree node, not ISearchResultElement
  private final Map<Object, Object[]> childrenMap = new HashMap<Object, Object[]>();
  /**
   * Child node to parent node; the top-level nodes map to the search result input, which
   * getTreePath uses as its stop mark.
   */
  private final Map<Object, Object> parentMap = new HashMap<Object, Object>();
  /**
   * Per node, its 1-based position at each depth from the top down; after fillMaps every array is
   * zero-padded to the same length so they compare element by element.
   */
  private final Map<Object, int[]> orders = new HashMap<Object, int[]>();
  private final List<Object> objects = new ArrayList<Object>();
  /**
   * False until a build yields at least one top-level node; while false, each query rebuilds the
   * maps from input.
   */
  private boolean mapReady = false;
  private ISearchResult input;
  /**
   * Read by processElementsContainer only while building, so a change shows up only after
   * clearMaps or a new input.
   */
  private boolean flat;

  // Abstract methods

  public abstract ILabelProvider getLabelProvider();

  // Public methods

  public final ITreeContentProvider getContentProvider() {
    return this;
  }

  /**
   * @return the children nodes of the parent one
   */
  public final Object[] getChildren(Object parentElement) {
    // Builds the maps lazily, so the first call of any tree query after inputChanged does the
    // whole walk of the search result.
    checkReady();
    Object[] children = childrenMap.get(parentElement);
    if (children == null) {
      return ArrayUtils.EMPTY_OBJECT_ARRAY;
    } else {
      // Returns the stored array itself, already sorted by the comparator.
      return children;
    }
  }

  /**
   * @return the parent node
   */
  public Object getParent(Object element) {
    checkReady();
    return (element != null ? parentMap.get(element) : null);
  }

  /**
   * @return true if the provided node has got children nodes, false otherwise
   */
  public final boolean hasChildren(Object element) {
    // Also triggers the lazy build, so hasChildren on a fresh input does the full walk.
    return (getChildren(element).length > 0);
  }

  /**
   * @return the array of the elements
   */
  public final Object[] getElements(Object inputElement) {
    // The top level is the children registered under the input object, because fillMaps starts the
    // walk from the input itself.
    return getChildren(inputElement);
  }

  public void dispose() {
    // Clears the maps and sets mapReady to false; dropping input as well keeps checkReady from
    // rebuilding afterwards.
    clearMaps();
    input = null;
  }

  public final void clearMaps() {
    childrenMap.clear();
    parentMap.clear();
    objects.clear();
    orders.clear();
    mapReady = false;
  }

  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    // Drops the old tree at once but builds nothing; the new tree is built on the next getChildren
    // or getParent call.
    clearMaps();
    input = (ISearchResult) newInput;
  }

  // Private methods

  /**
   * Check search result, update tree map according to it
   */
  private void checkReady() {
    // Runs again on every query when the last build produced no top-level nodes, and listeners are
    // notified after each build.
    if (!mapReady && input != null) {
      fillMaps(input);
      notifyComputingDone();
    }
  }

  private void registerChildren(Object key,
                                Object[] children) {
    // Sorts the caller's array in place before storing it, so callers must not rely on their own
    // ordering afterwards.
    Arrays.sort(children, comparator);
    childrenMap.put(key, children);
  }

  // Utility methods

  /**
   * Fill map to construct tree in accordance with search result
   *
   * @param searchResult
   */
  private void fillMaps(ISearchResult searchResult) {
    clearMaps();
    Object[] children = _fillMaps(searchResult, null);
    // An empty result leaves mapReady false, so the next query rebuilds and notifies listeners
    // again.
    mapReady = children != null && children.length > 0;
    // For top nodes A and B, where A has children C and D, the orders are A=[1], C=[1,1], D=[1,2]
    // and B=[2], and the method returns 2.
    int maxLenght = assignOrder(children, new int[0]);
    objects.clear();
    objects.addAll(orders.keySet());
    for (Object obj : objects) {
      int[] order = orders.get(obj);
      // Padding with zeros puts a parent before its children: A becomes [1,0], which sorts before
      // C=[1,1].
      int[] newOrder = new int[maxLenght];
      for (int i = 0; i < maxLenght; i++) {
        int v = 0;
        if (i < order.length) {
          v = order[i];
        }
        newOrder[i] = v;
      }
      orders.put(obj, newOrder);
    }
    // Lexicographic sort of the padded orders lists nodes in depth-first pre-order: A, C, D, B in
    // the example above.
    Collections.sort(objects, new Comparator<Object>() {
      public int compare(Object o1, Object o2) {
        int[] order1 = orders.get(o1);
        if (order1 == null) {
          order1 = new int[0];
        }
        int[] order2 = orders.get(o2);
        if (order2 == null) {
          order2 = new int[0];
        }
        int deltaLength = order1.length - order2.length;
        if (deltaLength != 0) {
          // Cannot trigger for listed objects, because every one of them was padded to maxLenght
          // just above.
          throw new RuntimeException("Invalid length");
        }
        for (int i = 0; i < order1.length; ++i) {
          int value1 = order1[i];
          int value2 = order2[i];
          if (value1 != value2) {
            return value1 - value2;
          }
        }
        return 0;
      }
    });

    if ("".equals("2")) {
      MFDebugHelper.printOutRemove();
      System.out.println("************************************\n" + //
                               "AbstractSearchTreeProvider.fillMaps()\n" + //
                               "**************************************");
      for (Object obj : objects) {
        String order = getOrderAsText(obj);
        if (obj instanceof DefaultSearchNode) {
          System.out.println(order + " > " + ((DefaultSearchNode) obj).id);
        } else {
          System.out.println(order + " > " + obj + " " + getLabelProvider().getText(obj));
        }
      }
    }
  }

  /**
   * Retrieve tree path
   *
   * @param object
   */
  public final TreePath getTreePath(Object object) {
    List<Object> list = new ArrayList<Object>();
    // Walks up parentMap without calling checkReady, so the maps must already be built or the path
    // holds only the object itself.
    while (object != null && !(object instanceof ISearchResult)) {
      list.add(0, object);
      object = parentMap.get(object);
    }
    return new TreePath(list.toArray());
  }

  /**
   * @return the list of all tree objects
   */
  public final List<Object> getObjects() {
    // A read-only view of the live list, so it reflects later removals and rebuilds.
    return Collections.unmodifiableList(objects);
  }

  private int assignOrder(Object[] elements,
                          int[] parentOrder) {
    if (elements != null && elements.length != 0) {
      int maxLenght = 0;
      // Positions count from 1, leaving 0 for the padding that fillMaps adds.
      int localOrder = 1;
      for (Object obj : elements) {
        int[] order = new int[parentOrder.length + 1];
        for (int j = 0; j < parentOrder.length; ++j) {
          order[j] = parentOrder[j];
        }
        order[order.length - 1] = localOrder;
        localOrder++;
        orders.put(obj, order);
        maxLenght = Math.max(maxLenght, order.length);
        Object[] children = childrenMap.get(obj);
        // Recursion descends through childrenMap, so a node reached through two parents keeps the
        // order of the last visit.
        maxLenght = Math.max(maxLenght, assignOrder(children, order));
      }
      return maxLenght;
    }
    return 0;
  }

  /**
   * @return the order of an object as text
   */
  private final String getOrderAsText(Object object) {
    int[] order = orders.get(object);
    StringBuffer sb = new StringBuffer();
    if (order != null) {
      for (int i = 0; i < order.length; ++i) {
        int o = order[i];
        // Each level is right-aligned to width 4 and joined with dots, so [1,12] prints as "   1.
        // 12".
        sb.append(StringUtils.leftPad(o + "", 4, ' '));
        if (i < order.length - 1) {
          sb.append('.');
        }
      }
    }
    return sb.toString();
  }

  protected boolean flatPresentation() {
    return flat;
  }

  public void setFlatPresentation(boolean flat) {
    this.flat = flat;
  }

  /**
   * Fill map recursively
   *
   * @param element
   * @param parent
   */
  private Object[] _fillMaps(Object element,
                             Object parent) {
    // Only the top-level call passes null, so the input itself never gets a parent.
    if (parent != null) {
      parentMap.put(element, parent);
    }

    if (element instanceof SearchResultElementsContainer) {

      // Add elements to map
      Object[] children = processElementsContainer((SearchResultElementsContainer) element);
      if (children == null) {
        children = ArrayUtils.EMPTY_OBJECT_ARRAY;
      }
      registerChildren(element, children);

      // Set parent-child relationship in map
      for (Object child : children) {
        // Overrides the parent of the top-level nodes so it points at the container instead of any
        // earlier entry.
        parentMap.put(child, element);
      }
      return children;
    } else {
      // Any other node, the input included, gets its children from the subclass and is walked
      // depth-first.
      Object[] children = computeChildren(element);
      if (children == null) {
        children = ArrayUtils.EMPTY_OBJECT_ARRAY;
      }

      // Review map in accordance with category and text
      registerChildren(element, children);
      for (Object child : children) {
        _fillMaps(child, element);
      }

      // Return array of children objects
      return children;
    }
  }

  /**
   * @param object Object to be removed
   */
  public final boolean removeFromwView(Object object) {
    // A Collection is removed element by element and the result is true if any element was
    // removed; an empty or null argument gives false.
    if (object == null) {
      return false;
    }
    boolean removed = false;
    Collection<?> coll = null;
    if (object instanceof Collection) {
      coll = (Collection<?>) object;
      if (coll != null && !coll.isEmpty()) {
        for (Object obj : coll) {
          removed |= removeFromwView(obj);
        }
        return removed;
      } else {
        return false;
      }
    }
    if (object != null) {
      Object parent = parentMap.get(object);
      // Objects without a recorded parent, such as the input, cannot be removed.
      if (parent == null) {
        return false;
      }
      Object[] siblings = childrenMap.get(parent);
      List<Object> list = new ArrayList<Object>();
      for (Object sibling : siblings) {
        // Matches by identity, not equals, and also tells the node's search result element to
        // remove itself.
        if (object == sibling) {
          removed = true;
          objects.remove(object);
          if (object instanceof DefaultSearchNode) {
            ISearchResultElement searchResultElement = ((DefaultSearchNode) object).searchResultElement;
            if (searchResultElement != null) {
              searchResultElement.remove();
            }
          }
        } else {
          list.add(sibling);
        }
      }
      Object[] newSiblings = list.toArray();
      // Re-sorts and stores the remaining siblings under the parent; the removed object's own map
      // entries stay, which is how its children are still found below.
      registerChildren(parent, newSiblings);
      Object[] children = childrenMap.get(object);
      if (children != null) {
        for (Object child : children) {
          // Children go through the same removal, so they are dropped from objects and their
          // result elements are removed as well.
          removed |= removeFromwView(child);
        }
      }
      // A parent left without children is removed too, unless it is itself a found match, so no
      // empty group stays visible.
      if (newSiblings.length == 0 && !(parent instanceof DefaultSearchNode && ((DefaultSearchNode) parent).isFound)) {
        removed |= removeFromwView(parent);
      }
      return removed;
    } else {
      return removed;
    }
  }

  /**
   * @param element to be processed
   * @return array of objects
   */
  private Object[] processElementsContainer(SearchResultElementsContainer element) {
    // Child sets keyed by parent node; top-level nodes are collected under a null key, which
    // HashMap accepts.
    Map<DefaultSearchNode, Collection<DefaultSearchNode>> map = Maps.newHashMap();
    Set<DefaultSearchNode> roots = Sets.newHashSet();
    Map<SearchResultElementId, ISearchResultElement> sreId2sreMap = Maps.newHashMap();
    Map<Info, SearchResultElementId> id2sreIdMap = Maps.newHashMap();
    Map<Info, ISearchElementMarkerCreator> markerCreatorsMap = Maps.newHashMap();
    Map<Info, Info> parentIdsMap = new HashMap<Info, Info>();
    Map<Info, DefaultSearchNode> createdDefaultSearchNodes = Maps.newHashMap();

    for (ISearchResultElement sre : element.getResultElements()) {
      // Elements of any other type carry no SearchResultElementId and are left out of the tree.
      if (!(sre instanceof AbstractMFSearchResultElement)) {
        continue;
      }
      SearchResultElementId sreId = ((AbstractMFSearchResultElement) sre).getSearchResultElementId();
      sreId2sreMap.put(sreId, sre);
      id2sreIdMap.put(sreId.info, sreId);
      markerCreatorsMap.put(sreId.info, ((AbstractMFSearchResultElement) sre).getMarkerCreator());
      List<Info> ids = sreId.getParentIds();
      // Flat mode drops all parent ids, so every found element becomes a top-level node.
      if (flatPresentation()) {
        ids = Lists.newArrayList();
      }
      // Links each id to the one before it, from the end of the list toward the start. The walk
      // stops at the first parent whose type directly implements IMFRootElement (getInterfaces
      // lists only direct interfaces), so nodes below the model root become top-level nodes.
      for (int i = ids.size() - 1; i > 0; --i) {
        boolean found = false;
        Info id = ids.get(i);
        Info parentId = ids.get(i - 1);
        Class<?>[] interfaces = parentId.publicType.getInterfaces();
        for (int k = 0; k < interfaces.length; ++k) {
          if (interfaces[k].equals(IMFRootElement.class)) {
            found = true;
            break;
          }
        }
        if (found) {
          break;
        }
        parentIdsMap.put(id, parentId);
      }
    }

    // Break up AbstractMFSearchResultElements to nodes in hierarchy of MFElements
    for (Info foundInfo : id2sreIdMap.keySet()) {
      ISearchElementMarkerCreator markerCreator = markerCreatorsMap.get(foundInfo);
      // Upper bound on the climb per element, which turns a cycle in parentIdsMap into an
      // exception instead of an endless loop.
      int loop = 9000;
      Info currentInfo = foundInfo;
      while (currentInfo != null) {
        if (--loop <= 0) {
          throw new RuntimeException("Loop occurred");
        }
        DefaultSearchNode searchNode = createdDefaultSearchNodes.get(currentInfo);
        if (searchNode == null) {
          SearchResultElementId searchResultElementId = id2sreIdMap.get(currentInfo);
          ISearchResultElement searchResultElement;
          if (searchResultElementId != null) {
            // info represents SearchResultElement
            searchResultElement = sreId2sreMap.get(searchResultElementId);
            searchNode = new DefaultSearchNode(currentInfo, searchResultElement);
          } else {
            // info represents MFElement
            searchNode = new DefaultSearchNode(currentInfo, createNotFoundSearchResultElement(currentInfo, markerCreator));
          }
          createdDefaultSearchNodes.put(currentInfo, searchNode);
        }
        Info parentInfo = parentIdsMap.get(currentInfo);
        DefaultSearchNode searchParentNode = createdDefaultSearchNodes.get(parentInfo);
        // No parent link means this node is top-level; searchParentNode is then null and the node
        // is filed under the null key below.
        if (parentInfo == null) {
          // searchNode is root
          if (!roots.contains(searchNode)) {
            roots.add(searchNode);
          }
        } else {
          // searchNode is not root
          if (searchParentNode == null) {
            SearchResultElementId searchResultElementId = id2sreIdMap.get(parentInfo);
            ISearchResultElement searchResultElement;
            if (searchResultElementId != null) {
              // info represents SearchResultElement
              searchResultElement = sreId2sreMap.get(searchResultElementId);
              searchParentNode = new DefaultSearchNode(parentInfo, searchResultElement);
            } else {
              // info represents MFElement
              searchParentNode = new DefaultSearchNode(parentInfo, createNotFoundSearchResultElement(parentInfo, markerCreator));
            }
            createdDefaultSearchNodes.put(parentInfo, searchParentNode);
          }
        }
        Collection<DefaultSearchNode> set = map.get(searchParentNode);
        if (set == null) {
          set = new HashSet<DefaultSearchNode>();
          map.put(searchParentNode, set);
        }
        // Sets make adding the same parent–child pair from several matches harmless.
        set.add(searchNode);
        currentInfo = parentInfo;
      }
    }
    for (DefaultSearchNode root : roots) {
      transferMap(root, map);
    }
    // The order here is arbitrary; _fillMaps passes the array to registerChildren, which sorts it.
    return roots.toArray();
  }

  /**
   * Put searchNode into map to search all of its children elements
   *
   * @param searchNode
   * @param map
   */
  private void transferMap(DefaultSearchNode searchNode,
                           Map<DefaultSearchNode, Collection<DefaultSearchNode>> map) {
    Object[] children = ArrayUtils.EMPTY_OBJECT_ARRAY;
    Collection<DefaultSearchNode> set = map.get(searchNode);
    // Leaves get no childrenMap entry, which getChildren reports as an empty array.
    if (set == null || set.isEmpty()) {
      return;
    }
    children = new Object[set.size()];
    int i = 0;
    for (DefaultSearchNode child : set) {
      // Recursion goes depth-first, so every subtree is registered before its parent's array is
      // sorted and stored.
      transferMap(child, map);
      children[i] = child;
      ++i;
      parentMap.put(child, searchNode);
    }
    registerChildren(searchNode, children);
  }

  /**
   * @param object
   * @return the children of the object
   */
  public abstract Object[] computeChildren(Object object);

  /**
   * Tree node for one Info along a match's parent chain; value fields are copied from the Info at
   * creation.
   */
  public final static class DefaultSearchNode {

    private final String id;
    private final String label;
    private final Image image;
    private final boolean isIndirect;
    public final boolean isFound;
    public final ISearchResultElement searchResultElement;
    private final Class<? extends IMFElement> publicType;
    private final String modelId;

    private DefaultSearchNode(Info currentInfo,
                              ISearchResultElement searchResultElement) {
      this.id = StringUtils.defaultString(currentInfo.id);
      this.label = StringUtils.defaultString(currentInfo.label);
      this.image = currentInfo.image;
      // Null when the placeholder could not be built, which makes the node neither indirect nor
      // found.
      this.isIndirect = (searchResultElement != null && searchResultElement.isIndirect());
      this.searchResultElement = searchResultElement;
      // Only nodes that carry a real match count as found; placeholders and null elements do not,
      // which drives graying and removal of empty parents.
      this.isFound = (searchResultElement != null && !(searchResultElement instanceof AbstractSearchTreeProvider.INotFoundSearchResultElement));
      this.publicType = currentInfo.publicType;
      // Used by the comparator to pick the registry's category rules for this node's model.
      this.modelId = MFElementHelper.readModelId(publicType);
    }
  }

  interface INotFoundSearchResultElement extends ISearchResultElement {

  }

  private final INotFoundSearchResultElement createNotFoundSearchResultElement(Info currentInfo, ISearchElementMarkerCreator markerCreator) {
    INotFoundSearchResultElement notFoundSearchResultElement = null;
    try {
      notFoundSearchResultElement = new NotFoundSearchResultElement(currentInfo, markerCreator);
      Preconditions.checkNotNull(notFoundSearchResultElement);
    } catch (Throwable exception) {
      Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
    }
    return notFoundSearchResultElement;
  }

  static final class _DecoratingLabelProvider extends DecoratingStyledCellLabelProvider implements ILabelProvider {

    private final String fSeparatorToken = " - ";
    private boolean isFlat;

    private _DecoratingLabelProvider(AbstractSearchTreeLabelProvider provider) {
      super(provider, null, null);
    }

    public void setFlat(boolean flat) {
      isFlat = flat;
    }

    public boolean isFlatSet() {
      return isFlat;
    }

    private static boolean isInderect(Object element) {
      if (element instanceof DefaultSearchNode) {
        DefaultSearchNode searchNode = (DefaultSearchNode) element;
        if (searchNode.isIndirect) {
          return true;
        }
      } else if (element instanceof ISearchResultElement) {
        ISearchResultElement searchResultElement = (ISearchResultElement) element;
        if (searchResultElement.isIndirect()) {
          return true;
        }

      }
      return false;
    }

    @Override
    public String getText(Object element) {
      return this.getStyledText(element).toString();
    }

    @Override
    protected StyledString getStyledText(Object element) {
      // In flat mode every match is a top-level node, so its ancestry is appended as text instead.
      StyledString styledString = super.getStyledText(element);
      /**
       * Override the text behavior (if in flat mode) to get a parent structure instead of the actual ancestry in the grouped mode.
       * If we are in flat mode and in the list showed is present at least an hierarchical item (like Folder) then format the text to
       * present the whole hierarchy.
       */
      if (this.isFlat && element instanceof DefaultSearchNode) {
        DefaultSearchNode searchNode = (DefaultSearchNode) element;
        if (searchNode.searchResultElement instanceof AbstractMFSearchResultElement) {
          SearchResultElementId sreId = ((AbstractMFSearchResultElement) searchNode.searchResultElement).getSearchResultElementId();
          // The parent id list is copied, reversed and stripped of its new first entry. With ids
          // [a, b, c] the appended labels are b then a, skipping ids without an element id and any
          // label equal to "Project" ignoring case.
          List<Info> list = Lists.newArrayList(sreId.getParentIds());
          Collections.reverse(list);
          list.remove(0);
          List<String> labelList = Lists.newArrayList();
          for (Info info : list) {
            if (!Strings.isNullOrEmpty(info.elementId) && !info.label.equalsIgnoreCase("Project")) {
              labelList.add(info.label);
            }
          }
          String str = Joiner.on(this.fSeparatorToken).join(labelList).toString();
          if (!Strings.isNullOrEmpty(str)) {
            // With labels "F" and "G" left, the text becomes "name - F - G", with the part after
            // the name in the qualifier style.
            styledString.append(this.fSeparatorToken).append(str, StyledString.QUALIFIER_STYLER);
          }
        }
      }
      if (isInderect(element)) {
        styledString.append(' ').append("(indirect match)", StyledString.COUNTER_STYLER);
      }
      return styledString;
    }

    @Override
    public Color getForeground(Object element) {
      // Placeholder ancestors are drawn gray so they stand apart from real matches.
      if (element instanceof DefaultSearchNode && !((DefaultSearchNode) element).isFound) {
        return Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
      }
      return super.getForeground(element);
    }

  }

  protected static abstract class AbstractSearchTreeLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    @Override
    public String getText(Object element) {
      // Nodes show their stored label, raw result elements their name, and anything else falls
      // back to LabelProvider.
      String baseText = getText0(element);
      return baseText;
    }

    private String getText0(Object element) {
      if (element instanceof DefaultSearchNode) {
        DefaultSearchNode searchNode = (DefaultSearchNode) element;
        if (!searchNode.isFound) {
          return searchNode.label;
        } else {
          return searchNode.label;
        }
      } else if (element instanceof ISearchResultElement) {
        ISearchResultElement searchResultElement = (ISearchResultElement) element;
        return searchResultElement.getName();
      } else {
        return super.getText(element);
      }
    }

    @Override
    public Image getImage(Object element) {
      if (element instanceof DefaultSearchNode) {
        DefaultSearchNode searchNode = (DefaultSearchNode) element;
        return searchNode.image;
      } else if (element instanceof ISearchResultElement) {
        ISearchResultElement searchResultElement = (ISearchResultElement) element;
        return searchResultElement.getImage();
      } else {
        return super.getImage(element);
      }
    }

    /**
     * Wraps a plain provider so that flat-mode ancestry, the indirect-match suffix and graying are
     * added on top.
     */
    public static ILabelProvider createLabelDecorator(AbstractSearchTreeLabelProvider searchTreeLabelProvider) {
      return new _DecoratingLabelProvider(searchTreeLabelProvider);
    }

    @Override
    public StyledString getStyledText(Object element) {
      return new StyledString(this.getText(element));
    }

  }

  private static final class _Comparator implements Comparator<Object> {

    private final ILabelProvider labelProvider;

    public _Comparator(ILabelProvider labelProvider) {
      this.labelProvider = labelProvider;
    }

    public int category(Object element) {
      if (element instanceof DefaultSearchNode) {
        DefaultSearchNode searchNode = (DefaultSearchNode) element;
        Class<? extends IMFElement> publicType = searchNode.publicType;
        if (publicType != null) {
          // The category comes from the registry's comparator for the node's model id; nodes
          // without a model type, and all other objects, get category 0.
          return MFUIRegistry.getTreeChildrenComparator(searchNode.modelId).getCategory(publicType);
        }
      }
      return 0;
    }

    public int compare(Object o1, Object o2) {
      int cat1 = category(o1);
      int cat2 = category(o2);
      if (cat1 != cat2) {
        return cat1 - cat2;
      }
      String txt1 = labelProvider.getText(o1);
      String txt2 = labelProvider.getText(o2);
      // Labels compare case-sensitively with String.compareTo, so "Zeta" sorts before "alpha".
      return txt1.compareTo(txt2);
    }

  }

  public interface IComputingListener {

    public void computingDone();

  }

  private final List<IComputingListener> computingListeners = new ArrayList<IComputingListener>();

  public final void addComputingListener(IComputingListener listener) {
    // Null listeners and duplicates are ignored, so each listener is notified at most once per
    // build.
    if (computingListeners == null || listener == null) {
      return;
    }
    if (computingListeners.contains(listener)) {
      return;
    }
    computingListeners.add(listener);
  }

  public final void removeComputingListener(IComputingListener listener) {
    if (computingListeners == null || listener == null) {
      return;
    }
    if (!computingListeners.contains(listener)) {
      return;
    }
    computingListeners.remove(listener);
  }

  protected final void notifyComputingDone() {
    // Iterates over a copy, so a listener may add or remove listeners during the callback; each
    // failure is logged and the remaining listeners still run.
    for (IComputingListener listener : new ArrayList<IComputingListener>(computingListeners)) {
      try {
        listener.computingDone();
      } catch (Throwable e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }
    }
  }

}
