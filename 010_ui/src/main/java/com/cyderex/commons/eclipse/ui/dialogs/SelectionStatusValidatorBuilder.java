/*
 * Builds an ISelectionStatusValidator that checks the objects selected in a dialog against a
 * runtime type and a Guava Predicate. The mode (all or any), the predicate and the empty-selection
 * policy have no defaults. build() throws a NullPointerException if any of them was never set,
 * then copies them into a validator with final fields, so later builder calls do not change a
 * validator that was already built.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.cyderex.commons.eclipse.core.runtime.Statuses;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

public final class SelectionStatusValidatorBuilder<T> {

	private final Class<T> type;

	/**
	 * A boxed Boolean, so that null means "not chosen yet" and build() can detect it.
	 */
	private Boolean all;

	private Predicate<? super T> predicate;

	private Boolean allowEmptySelection;

	public SelectionStatusValidatorBuilder(Class<T> type) {
		super();
		this.type = type;
	}

	public SelectionStatusValidatorBuilder<T> all() {
		this.all = true;
		return this;
	}

	public SelectionStatusValidatorBuilder<T> any() {
		this.all = false;
		return this;
	}

	public SelectionStatusValidatorBuilder<T> allowEmptySelection() {
		this.allowEmptySelection = true;
		return this;
	}

	public SelectionStatusValidatorBuilder<T> denyEmptySelection() {
		this.allowEmptySelection = false;
		return this;
	}

	public SelectionStatusValidatorBuilder<T> predicate(Predicate<? super T> predicate) {
		this.predicate = predicate;
		return this;
	}

	public ISelectionStatusValidator build() {
		Preconditions.checkNotNull(all);
		Preconditions.checkNotNull(predicate);
		Preconditions.checkNotNull(allowEmptySelection);
		return new SelectionStatusValidator<T>(this);
	}

	private static class SelectionStatusValidator<T> implements ISelectionStatusValidator {
		private final Class<T> type;
		private final boolean all;
		private final boolean allowEmptySelection;
		private final Predicate<? super T> predicate;
		
		public SelectionStatusValidator(SelectionStatusValidatorBuilder<T> builder) {
			this.type = builder.type;
			// Unboxing cannot fail here because build() has already checked both Booleans.
			this.all = builder.all;
			this.predicate = builder.predicate;
			this.allowEmptySelection = builder.allowEmptySelection;
		}

		public IStatus validate(Object[] selection) {
			// An empty selection is decided by the policy alone, so in "all" mode it does not pass
			// automatically.
			if (selection.length == 0) {
				return Statuses.toOkErrorStatus(allowEmptySelection);
			} else if (all) {
				// All mode: the first element that is not of the type, or that fails the
				// predicate, gives false. With type String, [\"a\", 1] fails at the Integer.
				for(Object obj : selection) {
					if (type.isInstance(obj) == false) {
						return Statuses.toOkErrorStatus(false);
					}
					if (predicate.apply(type.cast(obj)) == false) {
						return Statuses.toOkErrorStatus(false);
					}
				}
				return Statuses.toOkErrorStatus(true);
			} else {
				// Any mode: elements that do not match are skipped, the first matching one gives
				// true, and no match gives false. The predicate only ever sees instances of the
				// type, and null elements are skipped.
				for(Object obj : selection) {
					if (type.isInstance(obj) == false) {
						continue;
					}
					if (predicate.apply(type.cast(obj)) == false) {
						continue;
					}
					return Statuses.toOkErrorStatus(true);
				}
				return Statuses.toOkErrorStatus(false);
			}
		}
	}
}
