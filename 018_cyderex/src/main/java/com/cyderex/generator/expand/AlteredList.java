package com.cyderex.generator.expand;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list that can projects the underlying list and enforces restrictions on the
 * operations (add, remove, set) that may be performed on it.
 * 
 *
 */
class AlteredList<E> extends AbstractList<E> {

  /**
   * A view of base with the hidden elements removed and getAddedElements() inserted at addIndex,
   * or appended at the end when addIndex is -1. Writes go to base, and positions inside the added
   * block are ignored.
   */
  private final List<E> base;
  private int addIndex;
  /**
   * The added block's size as of the last refresh. View indices after the block map back to base
   * by subtracting it. With addIndex 2 and addedSize 3, view index 6 maps to base index 3.
   */
  private int addedSize = 0;
  private List<E> view = null;
  private boolean forceRefresh = false;
  private int refreshSerial = 0;

  /**
   * Any negative index becomes -1, which means the added elements go at the end.
   */
  public AlteredList(List<E> base, int addIndex) {
    this.base = base;
    // force null for invalid index values
    this.addIndex = (addIndex >= 0 ? addIndex : -1);
  }

  @Override
  public E get(int index) {
    if (isViewEnabled()) {
      refresh();
      return view.get(index);
    } else {
      return base.get(index);
    }
  }

  @Override
  public int size() {
    if (isViewEnabled()) {
      refresh();
      return view.size();
    } else {
      return base.size();
    }
  }

  @Override
  public E set(int index, E element) {
    E result = null;
    if (isViewEnabled()) {
      if (addIndex < 0) {
        // With the block at the end, indices at or past base.size() fall inside it, so nothing
        // changes and null is returned.
        if (index < base.size()) {
          result = base.set(index, element);
        }
      } else if (index < addIndex) {
        result = base.set(index, element);
      } else if (index >= addIndex + addedSize) {
        result = base.set(index - addedSize, element);
      }
    } else {
      result = base.set(index, element);
    }
    // Set even when nothing changed, so the next read always rebuilds the view.
    forceRefresh = true;
    return result;
  }

  @Override
  public void add(int index, E element) {
    if (isViewEnabled()) {
      if (addIndex < 0) {
        // An index equal to base.size() appends to base, which places the element before the
        // trailing added block.
        if (index <= base.size()) {
          base.add(index, element);
        } else if (index == size()) {
          base.add(element);
        }
      } else if (index < addIndex) {
        // Inserting before the insertion point shifts that point, so the added block stays after
        // the same base elements.
        ++addIndex;
        base.add(index, element);
      } else if (index >= addIndex + addedSize) {
        base.add(index - addedSize, element);
      }
    } else {
      base.add(index, element);
    }
    forceRefresh = true;
  }

  @Override
  public E remove(int index) {
    E result = null;
    if (isViewEnabled()) {
      if (addIndex < 0) {
        if (index < base.size()) {
          result = base.remove(index);
        }
      } else if (index < addIndex) {
        // Removing before the insertion point moves it back by one for the same reason.
        --addIndex;
        result = base.remove(index);
      } else if (index >= addIndex + addedSize) {
        result = base.remove(index - addedSize);
      }
    } else {
      result = base.remove(index);
    }
    forceRefresh = true;
    return result;
  }

  private void refresh() {
    // Rebuilds on first use, after any write through this list, or when isDirty() reports an
    // outside change.
    if (view == null || forceRefresh || isDirty()) {
      Collection<? extends E> added = getAddedElements();
      int addedSize = (added != null ? added.size() : 0);
      List<E> newView = new ArrayList<E>(base.size() + addedSize);
      int insertIdx = addIndex;
      for (int i = 0; i < base.size(); ++i) {
        E e = base.get(i);
        if (isRemovedElement(e, added)) {
          // With addIndex 3 and base element 1 hidden, the added block lands at view index 2.
          if (addIndex >= 0 && i < addIndex) {
            // a hidden element before the insertion point moves
            // the insertion index one step back
            --insertIdx;
          }
        } else {
          newView.add(e);
        }
      }
      if (addedSize > 0) {
        if (insertIdx < 0) {
          newView.addAll(added);
        } else {
          newView.addAll(insertIdx, added);
        }
      }
      view = newView;
      this.addedSize = addedSize;
      forceRefresh = false;
      refreshSerial++;
    }
  }

  /**
   * Implementors must return a flag indicating if this view can be refreshed if
   * something in the base or added collection has changed.
   * 
   * @return true if the base collection or the added list can be changed at any
   *         time by an outside rule that is extraneous to this class.
   */
  protected boolean isViewEnabled() {
    // When this returns false, every operation goes straight to base and no added elements are
    // shown.
    return true;
  }

  /**
   * Implementors must return a flag indicating if this view must be invalidated
   * and reloaded.
   * 
   * @return true if this view is dirty, i.e. the base list or anything that
   *         calculates the added list has changed.
   */
  protected boolean isDirty() {
    return false;
  }

  /**
   * Implementors must provide here the list of elements that should be displayed
   * together with the elements in the base list.
   * 
   * @return a list of the elements that should be visible in this view in
   *         addition to the ones in the base list or null if no elements should
   *         be added.
   */
  protected Collection<? extends E> getAddedElements() {
    return null;
  }

  /**
   * Implementors must return an indication of whether the given base element
   * should be skipped in the view even if it is present in the base list.
   * 
   * @param element
   *          the element in the base list.
   * @param added
   *          the set of added elements.
   * @return true if the element should be skipped, i.e. not added to the new
   *         view.
   */
  protected boolean isRemovedElement(E element, Collection<? extends E> added) {
    return false;
  }

}
