/*
 * Holds a non-null root item for a check-properties dialog and delegates cloning and comparison to
 * it.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.google.common.base.Preconditions;

public class DefaultCheckPropertiesDialogContent<I extends ICheckPropertiesDialogContent.IItem> implements
		ICheckPropertiesDialogContent<I> {
	private final I fRoot;
	
	public DefaultCheckPropertiesDialogContent(I root) {
		fRoot = Preconditions.checkNotNull(root);
	}

	public final I getRoot() {
		return fRoot;
	}

	/**
	 * Wraps a clone of the root in a new content; on any subclass instance it throws
	 * IllegalStateException, so subclasses must override it.
	 */
	public ICheckPropertiesDialogContent<I> createWorkingCopy() {
		//Forces subclasses in order to avoid calling this "default" impl
		Preconditions.checkState(
				getClass()==DefaultCheckPropertiesDialogContent.class, 
				"Override this method too!"
		);
		I newRoot = (I)getRoot().createClone();
		return new DefaultCheckPropertiesDialogContent<I>(newRoot);
	}

	public void dispose() {
		//NOP
	}

	/**
	 * Equality is decided by the roots alone; a null otherRoot fails on getRoot.
	 */
	public boolean equalsTo(ICheckPropertiesDialogContent<I> otherRoot) {
		return getRoot().equalsTo(otherRoot.getRoot());
	}	
}
