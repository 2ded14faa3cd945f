package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ICheckPropertiesDialogContent<I extends ICheckPropertiesDialogContent.IItem> {

	/**
	 * Creates a working copy of this model.
	 * 
	 * @return A new instance.
	 */
	public ICheckPropertiesDialogContent<I> createWorkingCopy();

	/**
	 * Disposes this instance.
	 */
	public void dispose();

	/**
	 * @return The root item or null.
	 */
	public I getRoot();
	
	/**
	 * @return true if the content is the same.
	 */
	public boolean equalsTo(ICheckPropertiesDialogContent<I> content);

	// ---------------------------------------------------

	public static class DefaultItem implements IItem {

		/**
		 * Children are collected here and frozen into the array on the first getChildren call.
		 */
		private final List<IItem> childrenAsList;
		private IItem[] children;
		private final IItem parent;

		public DefaultItem(@Nullable IItem parent) {
			this.childrenAsList = Lists.newArrayList();  
			this.children = null;

			this.parent = parent;
		}

		public final @Nullable IItem getParent() {
			return parent;
		}

		public final IItem[] getChildren() {
			// The first call snapshots the list; later calls return that same array.
			if (children == null) {
				children = childrenAsList.toArray(new IItem[0]);
				Preconditions.checkNotNull(children);
			}
			return children;
		}

		public final IItem addChild(IItem child) {
			// Once getChildren has run, adding a child throws IllegalStateException.
			Preconditions.checkState(children == null);
			childrenAsList.add(child);
			return child;
		}

		/**
		 * Creates a clone of this instance by visiting recursively its children
		 * and by cloning each one.
		 * 
		 * Important: only the root item can be cloned.
		 * 
		 * @return A new clone of this instance.
		 */
		public final IItem createClone() {
			// Only the root, whose parent is null, can be cloned.
			Preconditions.checkState(getParent() == null, "Only the root can be cloned");
			return createClone(null);
		}

		private final IItem createClone(IItem newParent) {
			// A null new parent is allowed only when cloning the root, and required then.
			Preconditions.checkArgument(getParent() == null == (newParent == null));
			DefaultItem newItem = cloneLocalInfo(newParent);
			for (IItem child : getChildren()) {
				IItem newChild = ((DefaultItem) child).createClone(newItem);
				// Works only while the new item's children have not been read, for instance by
				// cloneLocalInfo.
				newItem.addChild(newChild);
			}
			return newItem;
		}
		
		protected DefaultItem cloneLocalInfo(@Nullable IItem newParent){
			// Subclasses must override this, or cloning throws IllegalStateException.
			Preconditions.checkState(getClass() == DefaultItem.class, "Override this method too!");
			return new DefaultItem(newParent);
		}

		/**
		 * Compares this item with the given one recursively.
		 * 
		 * @return true if all the properties of this item are equal.
		 */
		public final boolean equalsTo(IItem itemToCompare) {
			if (!(itemToCompare instanceof DefaultItem)) {
				return false;
			}
			// A root never equals a non-root item.
			if (this.getParent() == null != (itemToCompare.getParent() == null)) {
				// this check is useful if the root item is compared with
				// another item
				return false;
			}
			if (this.getParent() != null) {
				IItem otherParent = itemToCompare.getParent();
				if ((!(otherParent instanceof DefaultItem))) {
					return false;
				}
				
				// Only the direct parent's local info is compared, not further ancestors.
				if (!((DefaultItem) this.getParent()).compareLocalInfo((DefaultItem) otherParent)) {
					return false;
				}
			}
			if (!this.compareLocalInfo((DefaultItem) itemToCompare)) {
				return false;
			}
			// compare the children pairwise
			IItem[] ownChildren = this.getChildren();
			IItem[] otherChildren = itemToCompare.getChildren();
			if (ownChildren.length != otherChildren.length) {
				return false;
			}
			// Children must match in order; the same children in another order are unequal.
			for (int i = 0; i < ownChildren.length; i++) {
				if (!ownChildren[i].equalsTo(otherChildren[i])) {
					return false;
				}
			}
			return true;
		}

		protected boolean compareLocalInfo(@Nonnull DefaultItem other) {
			// Checks the other item's class, so subclasses must override this as well.
			Preconditions.checkState(other.getClass() == DefaultItem.class, "Override this method too!");
			// nothing by default
			return true;
		}
	}

	
	// ---------------------------------------------------
	
	public static interface IItem {
		
		/**
		 * Returns the children of this item or an empty array.
		 *  
		 * @return The children of this item.
		 */
		public IItem[] getChildren();

		/**
		 * Returns the parent of this item or null if this item is the root one.
		 *  
		 * @return The parent of this item.
		 */
		public IItem getParent();

		/**
		 * Creates a clone of this instance by cloning deeply its members.
		 * 
		 * @return A new clone of this instance.
		 */
		public IItem createClone();

		/**
		 * Compares this item with the given one.
		 * 
		 * @return true if the the given node is equal to this node.
		 */
		public boolean equalsTo(IItem itemToCompare);
	}
}
