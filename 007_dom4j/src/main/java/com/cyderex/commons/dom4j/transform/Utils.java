/*
 * Computes which elements were added and removed between an older and a newer collection. diff
 * passes the smaller side first, diffInternal copies it into a hash set and strikes every match
 * while scanning the larger side, and DiffImpl holds the two leftover sets.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

final class Utils {

	private Utils() {
	}

	interface Diff<E> {

		boolean isEmpty();

		Set<E> getAdded();

		Set<E> getRemoved();
	}

	/**
	 * Keeps the given sets as they are; equals and hashCode use both sets, so diffs with equal
	 * contents are equal.
	 */
	private static final class DiffImpl<E> implements Diff<E> {

		private final Set<E> added;
		private final Set<E> removed;

		private DiffImpl(Set<E> added, Set<E> removed) {
			this.added = added;
			this.removed = removed;
		}

		@Override
		public boolean isEmpty() {
			if (this.added.isEmpty() && this.removed.isEmpty())
				return true;
			return false;
		}

		@Override
		public Set<E> getAdded() {
			return this.added;
		}

		@Override
		public Set<E> getRemoved() {
			return this.removed;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof DiffImpl<?>))
				return false;

			DiffImpl<?> that = (DiffImpl<?>) obj;
			if (this.added.equals(that.added) && this.removed.equals(that.removed))
				return true;

			return false;
		}

		@Override
		public int hashCode() {
			return this.added.hashCode() ^ this.removed.hashCode();
		}

		@Override
		public String toString() {
			if (this.added.isEmpty() && this.removed.isEmpty())
				return "<empty>"; //$NON-NLS-1$

			StringBuilder s = new StringBuilder();
			if (!this.added.isEmpty()) {
				s.append("Added:"); //$NON-NLS-1$
				s.append(this.added);
			}
			if (!this.removed.isEmpty()) {
				if (!this.added.isEmpty())
					s.append(", "); //$NON-NLS-1$
				s.append("Removed"); //$NON-NLS-1$
				s.append(this.removed);
			}

			return s.toString();
		}
	}

	/**
	 * The smaller collection always goes first, so the expected size in diffInternal is never
	 * negative; equal sizes take the else branch with a difference of zero.
	 */
	static <E> Diff<E> diff(Collection<E> older, Collection<E> newer) {
		if (older.size() < newer.size())
			return diffInternal(older, newer, false);
		else
			return diffInternal(newer, older, true);
	}

	/**
	 * For older [a, b] and newer [b, c, d], smallerOnly ends as {a} and largerOnly as {c, d},
	 * giving removed {a} and added {c, d}.
	 */
	private static <T> Diff<T> diffInternal(Collection<T> smaller, Collection<T> larger, boolean largerIsOlder) {
		assert smaller != null;
		assert larger != null;

		Set<T> smallerOnly = Sets.newHashSet(smaller);
		Set<T> largerOnly = Sets.newHashSetWithExpectedSize(larger.size() - smaller.size());
		for (T o : larger) {
			if (!smallerOnly.remove(o))
				largerOnly.add(o);
		}

		// largerIsOlder maps the leftover sets back to older and newer, since diff may have
		// swapped them.
		Set<T> removed = Collections.unmodifiableSet(largerIsOlder ? largerOnly : smallerOnly);
		Set<T> added = Collections.unmodifiableSet(largerIsOlder ? smallerOnly : largerOnly);
		return new DiffImpl<T>(added, removed);
	}
}
