/*
 * Holds a non-null root item for a generic properties dialog and forwards cloning, comparison and
 * setUnmodifiable to it.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;

public class DefaultGenericPropertiesDialogContent<I extends IGenericPropertiesDialogContent.IItem> implements
		IGenericPropertiesDialogContent<I> {
	private final I fRoot;
	
	public DefaultGenericPropertiesDialogContent(I root) {
		fRoot = Preconditions.checkNotNull(root);
	}

	public final I getRoot() {
		return fRoot;
	}

	/**
	 * Wraps a clone of the root in a new content; on any subclass instance it throws
	 * IllegalStateException, so subclasses must override it.
	 */
	public IGenericPropertiesDialogContent<I> createWorkingCopy() {
		//Forces subclasses in order to avoid calling this "default" impl
		Preconditions.checkState(
				getClass()==DefaultGenericPropertiesDialogContent.class, 
				"Override this method too!"
		);
		I newRoot = (I)getRoot().createClone();
		return new DefaultGenericPropertiesDialogContent<I>(newRoot);
	}

	public void dispose() {
		//NOP
	}

	/**
	 * Equality is decided by the roots alone; a null otherRoot fails on getRoot.
	 */
	public boolean equalsTo(IGenericPropertiesDialogContent<I> otherRoot) {
		return getRoot().equalsTo(otherRoot.getRoot());
	}

	public void setUnmodifiable() {
		getRoot().setUnmodifiable();
	}
	
}
