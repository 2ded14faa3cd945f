package com.cyderex.commons.mf.ui.dialogs;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The logic-part of a generic properties dialog, kept apart from the viewer.
 * 
 * Contents encapsulate UI data as working copies for edits, lookups, etc.. They
 * are also used as snapshots (for equality checks) of dialog's edits.
 */
public interface IGenericPropertiesDialogContent<I extends IGenericPropertiesDialogContent.IItem> {

  public interface IItem {

    /**
     * Items are compared as value objects: there may be distinct (from java)
     * objects representing the same data.<br>
     * The item id identifies the matching items on each side of the
     * comparison.
     * <p>
     *
     * @return the item id, never empty.
     */
    String getItemId();

    boolean isRoot();

    IItem[] getChildren();

    IItem getParent();

    IItem createClone();

    void setUnmodifiable();

    boolean equalsTo(IItem mountPoint);
  }

  I getRoot();

  void dispose();

  IGenericPropertiesDialogContent<I> createWorkingCopy();

  boolean equalsTo(IGenericPropertiesDialogContent<I> other);

  void setUnmodifiable();


  /**
   * A default item model object. <br>
   * It holds the common parts of items: parent item, children items, cloning
   * and comparison.
   */
  public static class DefaultItem implements IItem {

    private final List<IItem> childrenAsList = Lists.newArrayList();
    private final Map<String, IItem> childrenByItemId = Maps.newHashMap();
    /**
     * Built lazily from childrenAsList on the first getChildren() call and never rebuilt. After
     * that first call, addChild() fails, so all children must be added before anything reads them.
     */
    private IItem[] children = null;
    private final IItem parent; // may be null (if this is the root)
    private final String fItemId;
    private boolean fUnmodifiable = false;

    public DefaultItem(String itemId, @Nullable IItem parent) {
      fItemId = itemId;
      // The check runs after the assignment. A null or empty id throws IllegalStateException, not
      // IllegalArgumentException.
      checkState(!Strings.isNullOrEmpty(itemId), "Invalid empty item id");
      this.parent = parent;
    }

    @Override
    public void setUnmodifiable() {
      // Calling this twice throws. The flag cascades to the whole subtree, and the getChildren()
      // call below also freezes the child list.
      checkState(!fUnmodifiable);
      fUnmodifiable = true;
      for (IItem child : getChildren()) {
        child.setUnmodifiable();
      }
    }

    public final boolean isUnmodifiable() {
      return fUnmodifiable;
    }

    @Override
    public final String getItemId() {
      return fItemId;
    }

    @Override
    public final boolean isRoot() {
      return getParent() == null;
    }

    @Override
    public final @Nullable IItem getParent() {
      return parent;
    }

    @Override
    public final IItem[] getChildren() {
      if (children == null) {
        children = childrenAsList.toArray(new IItem[0]);
        checkNotNull(children);
      }
      return children;
    }


    public final IItem addChild(IItem child) {
      checkState(children == null);
      checkState(!isUnmodifiable());
      final String childItemId = child.getItemId();
      checkState(!Strings.isNullOrEmpty(childItemId),
                 "Invalid empty item id");
      // Ids must be unique among siblings because equalsTo() pairs children by id.
      checkState(!childrenByItemId.containsKey(childItemId),
                 "Item with id %s has been already added", childItemId);
      childrenAsList.add(child);
      childrenByItemId.put(childItemId, child);
      return child;
    }

    @Override
    public final IItem createClone() {
      // The clone is a new tree whose items start modifiable, even when this tree was set
      // unmodifiable. This makes it usable as a working copy.
      checkState(getParent() == null, "Only the root can be cloned");
      return createClone(null);
    }

    private final IItem createClone(IItem newParent) {
      // Root maps to root and non-root to non-root, so a clone never mixes the two.
      checkArgument((getParent() == null) == (newParent == null));
      DefaultItem newItem = cloneLocalInfo(newParent);
      for (IItem child : getChildren()) {
        // Every child must be a DefaultItem, otherwise this throws ClassCastException.
        IItem newChild = ((DefaultItem) child).createClone(newItem);
        // This works only because cloneLocalInfo() returns a fresh item whose children cache has
        // not been built yet.
        newItem.addChild(newChild);
      }
      return newItem;
    }

    /**
     * To clone the 'local' info of an item: all info except child items.<br>
     * The bound parent item will be the passed one.
     */
    protected DefaultItem cloneLocalInfo(@Nullable IItem newParent) {
      // A subclass carrying extra local state must override this. The exact-class check makes a
      // forgotten override fail instead of silently dropping that state.
      checkState(getClass() == DefaultItem.class, "Override this method too!");
      return new DefaultItem(getItemId(), newParent);
    }

    @Override
    public final boolean equalsTo(IItem other) {
      if (!(other instanceof DefaultItem)) {
        return false;
      }
      // For parents only the local info is compared, not the whole parent tree. Recursing into the
      // parent would walk back down into this item.
      if ((getParent() == null) != (other.getParent() == null)) {
        return false;
      }
      if (getParent() != null) {
        IItem otherParent = other.getParent();
        if ((!(otherParent instanceof DefaultItem))
            || !((DefaultItem) getParent())
                .compareLocalInfo((DefaultItem) otherParent)) {
          return false;
        }
      }
      if (!compareLocalInfo((DefaultItem) other)) {
        return false;
      }
      final IItem[] otherChildren = other.getChildren();
      // A count check plus lookup by id makes the comparison independent of child order. For
      // example, children [a, b] equal [b, a].
      if (otherChildren == null
          || childrenByItemId.size() != otherChildren.length) {
        return false;
      }
      for (IItem otherChild : otherChildren) {
        IItem dChild = childrenByItemId.get(otherChild.getItemId());
        if (dChild == null || !dChild.equalsTo(otherChild)) {
          return false;
        }
      }
      return true;
    }

    /**
     * To compare the 'local' info of an item: all info except children
     * comparisons.
     */
    protected boolean compareLocalInfo(@Nonnull DefaultItem other) {
      // The class of the other item is checked here, not the class of this one.
      checkState(other.getClass() == DefaultItem.class,
                 "Override this method too!");
      return true;
    }
  }
}
