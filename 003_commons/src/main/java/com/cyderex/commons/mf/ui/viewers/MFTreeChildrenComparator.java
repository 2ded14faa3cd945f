package com.cyderex.commons.mf.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Helper class for MF tree viewers.
 * <p>
 * Clients must inherit and implement {@link #fillIndicesMap(Map, int, String)}.
 * Then, the {@link #getLabelProvider()} method must be overridden, to return
 * the same label provider associated to the viewed MF tree. This comparator
 * will be used to compare sets of nodes by category and, within the same
 * category, will delegate to the label provider to get strings to compare -
 * the same used to decorate in the MF element tree viewer.
 */
public abstract class MFTreeChildrenComparator implements IMFTreeChildrenComparator {

  /**
   * Category index per public type. Roots get 10, 11, ... and subclasses add the rest starting at
   * startIndex. The viewer comparator gives types missing from this map category 0.
   */
  private final Map<Class<? extends IMFElement>, Integer> indices = Maps.newHashMap();
  private ViewerComparator viewerComparator;
  private ILabelProvider labelProvider;
  private final String fModelId;
  /**
   * Set before the work is done, so a call that comes back in from fillIndicesMap or
   * getLabelProvider returns at once instead of recursing.
   */
  private boolean initDone = false;

  /**
   * Constructs a comparator template for nodes in the tree of the MF model
   * identified by given modelId. Clients should override
   * {@link #fillIndicesMap(Map, int, String)} to
   * fill the categories map on first invocation, assigning categories to the
   * public types other than the automatically added roots. The roots are
   * assigned increasing values starting from 10.
   *
   * @param modelId identifier of the MF model being viewed.
   * @throws IllegalArgumentException if given modelId is null or empty.
   */
  public MFTreeChildrenComparator(String modelId) {
    fModelId = modelId;
    Preconditions.checkArgument(!Strings.isNullOrEmpty(fModelId));
  }

  /**
   * Called on first invocation to return the same label provider associated to
   * the viewed MF tree. This comparator will use it to compare sets of
   * nodes by category and, within the same category, it will delegate to the
   * label provider to get strings to compare - the same used to decorate in the
   * MF element tree viewer.
   * <p>
   * This method should never return null.
   *
   * @return the label provider being used by the viewed MF element tree.
   * @see #fillIndicesMap(Map, int, String)
   */
  protected abstract ILabelProvider getLabelProvider();

  /**
   * Runs on first use, not in the constructor, so subclass overrides can rely on their own fields;
   * those are not yet assigned while the base constructor runs.
   */
  private void checkStatus() {
    if (initDone) return;
    initDone = true;
    // Example: with three root types, the roots get 10, 11 and 12, and fillIndicesMap receives
    // startIndex 13.
    int index = 10;
    MFFactory modelFactory = MFRegistry.getModelFactory(fModelId);
    for (Class<? extends IMFElement> publicType : modelFactory.getRootPublicTypes()) {
      indices.put(publicType, index++);
    }
    fillIndicesMap(indices, index, fModelId);
    // Runs after fillIndicesMap; a null label provider fails here with NullPointerException, not
    // later during sorting.
    labelProvider = Preconditions.checkNotNull(getLabelProvider());
    viewerComparator = new ViewerComparator(this) {
      @Override
      public int category(Object element) {
        if (element instanceof IMFElement) {
          Integer index = indices.get(((IMFElement) element).getPublicType());
          if (index != null) {
            return index;
          }
        }
        return 0;
      }
    };
    // Only a warning. Unregistered types still sort: as category 0 in the viewer comparator, and
    // in compareElements as an error that returns 0.
    for (Class<? extends IMFElement> publicType : modelFactory.getPublicTypesByQualifiedName().values()) {
      if (indices.get(publicType) == null) {
        Logs.logWarning("WARNING: " + publicType + " is not registered by " + this,
          MFUIPlugin.getDefault().getBundle());
      }
    }
  }

  /**
   * Called once and only once, to initialize the indices map. This map should
   * be filled with a category index for each public type of elements that
   * will be in the viewed MF tree, other than the automatically added root
   * types, which are already in the map.
   * <p>
   * Public types left out of the map are reported with a warning.
   *
   * @param indices map between element public types and their category index.
   * @param startIndex the first index not used by the root public types.
   * @param modelId identifier of the MF model being viewed.
   */
  protected abstract void fillIndicesMap(Map<Class<? extends IMFElement>, Integer> indices,
      int startIndex, String modelId);

  /**
   * Compares two MF tree nodes by type category - using categories
   * declared in the indices map - and, within the same category, uses
   * the label provider to retrieve the strings to compare - the same one
   * displayed by the MF element tree viewer. Other objects are compared by
   * their string representation, ignoring case.
   *
   * @param elem1 first element to compare.
   * @param elem2 second element to compare.
   * @return a negative value if elem1 is lesser than elem2, a positive value if
   * elem1 is greater than elem2 or 0 if elements are equal.
   */
  @Override
  public final int compare(Object elem1, Object elem2) {
    checkStatus();
    if (elem1 instanceof IMFElement && elem2 instanceof IMFElement) {
      return compareElements((IMFElement) elem1, (IMFElement) elem2);
    } else {
      // Non-MF pairs, including mixed pairs, compare by toString ignoring case; a null element
      // throws NullPointerException.
      return String.CASE_INSENSITIVE_ORDER.compare(elem1.toString(), elem2.toString());
    }
  }

  /**
   * Compares the given elements based on categories by using the categories
   * declared in the indices map.
   * In particular, given elements are compared using their category index found
   * in the categories map. If the category indexes are the same then elements are
   * compared using a case insensitive comparison between their label text obtained
   * using the label provider returned by {@link #getLabelProvider()}.
   * If the type of an element has no category, an error is logged and 0 is returned.
   *
   * @param elem1 the first element.
   * @param elem2 the second element.
   * @return a negative number if the first element is less than the second element;
   * the value <code>0</code> if the first element is equal to the second element and
   * a positive number if the first element is greater than the second element.
   * @throws NullPointerException if an element is null.
   */
  protected int compareElements(IMFElement elem1, IMFElement elem2) {
    checkStatus();
    Class<? extends IMFElement> type1 = elem1.getPublicType();
    Class<? extends IMFElement> type2 = elem2.getPublicType();
    // Elements of the same type skip the map lookup, so a type missing from the map still orders
    // by label.
    if (type1 == type2) {
      return String.CASE_INSENSITIVE_ORDER.compare(labelProvider.getText(elem1), labelProvider.getText(elem2));
    }
    Integer index1 = indices.get(type1);
    Integer index2 = indices.get(type2);
    // An unknown type compares as equal to anything and logs an error on every comparison.
    if (index1 == null) {
      Logs.logError("Could not compare tree nodes: unrecognized type: " + type1, MFUIPlugin.getDefault().getBundle());
      return 0;
    }
    if (index2 == null) {
      Logs.logError("Could not compare tree nodes: unrecognized type: " + type2, MFUIPlugin.getDefault().getBundle());
      return 0;
    }
    // Example: indices 12 and 10 give 2. Plain subtraction relies on indices staying far from the
    // int limits.
    int diff = index1 - index2;
    if (diff != 0) return diff;
    return String.CASE_INSENSITIVE_ORDER.compare(labelProvider.getText(elem1), labelProvider.getText(elem2));
  }

  @Override
  public final ViewerComparator asViewerComparator() {
    checkStatus();
    return Preconditions.checkNotNull(viewerComparator);
  }

  @Override
  public final int getCategory(Class<? extends IMFElement> publicType) {
    checkStatus();
    // For an unknown type get returns null and unboxing it to int throws NullPointerException. It
    // is rethrown with the model id and type, keeping the original stack trace.
    try {
      return indices.get(publicType);
    } catch (RuntimeException e) {
      RuntimeException e2 = new RuntimeException("[" + fModelId + "] Missing category for the following public type '" + publicType + "'");
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    }
  }
}
