/*
 * Orders the rows of the structure diff viewer. Rows are grouped first by a category taken from
 * the tree children comparator for the row's element type, then sorted within a category by the
 * anonymous comparator passed to ViewerComparator.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.viewers.IMFTreeChildrenComparator;

import java.util.Comparator;

import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Comparator to be used with MFStructureDiffViewer viewers
 */
public final class MFStructureDiffViewerComparator extends ViewerComparator {
  /**
   * IMFTreeChildrenComparator to be used to order elements.
   */
  private final IMFTreeChildrenComparator treeChildrenComparator;

  /**
   * Create a new MFStructureDiffViewerComparator given a
   * IMFTreeChildrenComparator.
   * 
   * @param treeChildrenComparator the tree children comparator to use, not <code>null</code>
   */
  public MFStructureDiffViewerComparator(final IMFTreeChildrenComparator treeChildrenComparator) {
    super(new Comparator<Object>() {
      @Override
      public int compare(Object o1, Object o2) {
        // Two model elements are ordered by the tree children comparator. Any other pair is
        // compared as strings ignoring case, so "alpha" sorts before "Beta".
        if (o1 instanceof IMFElement && o2 instanceof IMFElement) {
          return treeChildrenComparator.compare(o1, o2);
        }
        return String.CASE_INSENSITIVE_ORDER.compare((String) o1, (String) o2);
      }
    });
    this.treeChildrenComparator = treeChildrenComparator;
    Assert.isNotNull(treeChildrenComparator);
  }

  @Override
  public int category(Object obj) {
    // Takes the right side's comparator first, then the left, then the ancestor, so a node present
    // on only one side still gets a category.
    if (obj instanceof DiffNode) {
      DiffNode diffNode = (DiffNode)obj;
      IMFStructureComparator comp = null;
      if (diffNode.getRight() instanceof IMFStructureComparator) {
        comp = (IMFStructureComparator)diffNode.getRight();
      } else if (diffNode.getLeft() instanceof IMFStructureComparator) {
        comp = (IMFStructureComparator)diffNode.getLeft();
      } else if (diffNode.getAncestor() instanceof IMFStructureComparator) {
        comp = (IMFStructureComparator)diffNode.getAncestor();
      }
      Class<? extends IMFElement> publicType = null;
      if (comp != null) {
        try {
          publicType = comp.getElement().getPublicType();
          return treeChildrenComparator.getCategory(publicType);
        } catch (RuntimeException e) {
          Logs.logError(e, "Missing category for the following public type '" + publicType + "'", MFComparePlugin.getDefault().getBundle());
        }
      }
    }
    return 0;
  }
}
