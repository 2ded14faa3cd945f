package com.cyderex.commons.dom4j.transform;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * A token delta composed of several deltas, each related to a key.
 */
abstract class UnionTokenDelta<K> extends AbstractTokenDelta {

	/**
	 * Instantiates a new builder for a {@link UnionTokenDelta}.
	 * 
	 * @return the builder
	 */
	public static <K> Builder<K> builder() {
		return new Builder<K>();
	}

	/**
	 * Builds a {@link UnionTokenDelta}.
	 */
	public static final class Builder<K> {

		/**
		 * ImmutableMap.Builder rejects null keys and values on put, and build() throws if the same
		 * key was added twice.
		 */
		private final ImmutableMap.Builder<K, TokenDelta> deltasBuilder = ImmutableMap.builder();

		private Builder() {
		}

		/**
		 * Adds a composite delta.
		 * 
		 * @param key
		 *          the key of the delta
		 * @param delta
		 *          the delta itself
		 * @return this builder
		 */
		public Builder<K> add(K key, TokenDelta delta) {
			this.deltasBuilder.put(key, delta);
			return this;
		}

		/**
		 * Builds the union of the added deltas.
		 * 
		 * @return a {@linkplain TokenDelta delta}
		 */
		public UnionTokenDelta<K> build() {
			Map<K, TokenDelta> deltas = this.deltasBuilder.build();

			// Picks the smallest representation: no keys gives the shared empty instance, one key
			// gives a single delta, and more keys give a regular union.
			if (deltas.isEmpty())
				return EmptyUnionTokenDelta.get();
			if (deltas.size() == 1) {
				Map.Entry<K, TokenDelta> entry = Iterables.getOnlyElement(deltas.entrySet());
				return new SingleUnionTokenDelta<K>(entry.getKey(), entry.getValue());
			}

			return new RegularUnionTokenDelta<K>(deltas, false);
		}
	}

	/**
	 * Private, so only the nested implementations can extend this class.
	 */
	private UnionTokenDelta() {
	}

	/**
	 * Returns the partial delta related to some key.
	 * 
	 * @param key
	 *          the partial delta key
	 * 
	 * @return the partial delta, possibly {@linkplain #isEmpty() empty} if there
	 *         is no values related to {@code key}.
	 */
	public abstract UnionTokenDelta<K> partialIncluding(K key);

	/**
	 * Returns this delta, excluding the one related to some key.
	 * 
	 * @param key
	 *          the partial delta key
	 * 
	 * @return this delta, minus the partial delta which should be excluded
	 */
	public abstract UnionTokenDelta<K> partialExcluding(K key);

	private static final class EmptyUnionTokenDelta<K> extends UnionTokenDelta<K> {

		/**
		 * One raw instance is shared by every key type because it stores no key.
		 */
		private static final EmptyUnionTokenDelta INSTANCE = new EmptyUnionTokenDelta();

		@SuppressWarnings("unchecked")
		private static <K> EmptyUnionTokenDelta<K> get() {
			return INSTANCE;
		}

		private EmptyUnionTokenDelta() {
			super();
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public Set<TokenType> getTypes() {
			return ImmutableSet.of();
		}

		@Override
		public Set<Token> getAdded() {
			return ImmutableSet.of();
		}

		@Override
		public Set<Token> getRemoved() {
			return ImmutableSet.of();
		}

		@Override
		public Map<Token, String> getChanged() {
			return ImmutableMap.of();
		}

		@Override
		public UnionTokenDelta<K> partialIncluding(K key) {
			return this;
		}

		@Override
		public UnionTokenDelta<K> partialExcluding(K key) {
			return this;
		}
	}

	private static final class SingleUnionTokenDelta<K> extends UnionTokenDelta<K> {

		private final K key;
		private final TokenDelta delta;

		private SingleUnionTokenDelta(K key, TokenDelta delta) {
			super();
			this.key = key;
			this.delta = delta;
		}

		@Override
		public boolean isEmpty() {
			return this.delta.isEmpty();
		}

		@Override
		public Set<TokenType> getTypes() {
			return this.delta.getTypes();
		}

		@Override
		public Set<Token> getAdded() {
			return this.delta.getAdded();
		}

		@Override
		public Set<Token> getRemoved() {
			return this.delta.getRemoved();
		}

		@Override
		public Map<Token, String> getChanged() {
			return this.delta.getChanged();
		}

		@Override
		public UnionTokenDelta<K> partialIncluding(K key) {
			// Any other key yields the shared empty delta.
			if (!key.equals(this.key))
				return EmptyUnionTokenDelta.get();

			return this;
		}

		@Override
		public UnionTokenDelta<K> partialExcluding(K key) {
			checkNotNull(key);

			if (key.equals(this.key))
				return EmptyUnionTokenDelta.get();

			return this;
		}
	}

	private static final class RegularUnionTokenDelta<K> extends UnionTokenDelta<K> {

		private final Map<K, TokenDelta> deltas;

		private RegularUnionTokenDelta(Map<K, TokenDelta> deltas, boolean live) {
			super();
			// live=false copies the map. live=true keeps the given map as is, which is used for
			// the filtered view of an already immutable map.
			this.deltas = live ? deltas : ImmutableMap.copyOf(deltas);
		}

		@Override
		public boolean isEmpty() {
			// Empty only if every part is empty.
			for (TokenDelta delta : this.deltas.values()) {
				if (!delta.isEmpty())
					return false;
			}
			return true;
		}

		@Override
		public Set<TokenType> getTypes() {
			// Builds a fresh mutable set on every call, and the result is not cached.
			Set<TokenType> result = Sets.newHashSet();
			for (TokenDelta delta : this.deltas.values())
				result.addAll(delta.getTypes());
			return result;
		}

		@Override
		public Set<Token> getAdded() {
			Set<Token> result = Sets.newHashSet();
			for (TokenDelta delta : this.deltas.values())
				result.addAll(delta.getAdded());
			return result;
		}

		@Override
		public Set<Token> getRemoved() {
			Set<Token> result = Sets.newHashSet();
			for (TokenDelta delta : this.deltas.values())
				result.addAll(delta.getRemoved());
			return result;
		}

		@Override
		public Map<Token, String> getChanged() {
			// When a token is changed in several parts, the value from the part iterated last,
			// meaning the one added last, wins.
			Map<Token, String> result = Maps.newHashMap();
			for (TokenDelta delta : this.deltas.values())
				result.putAll(delta.getChanged());
			return result;
		}

		@Override
		public UnionTokenDelta<K> partialIncluding(K key) {
			checkNotNull(key);

			TokenDelta delta = this.deltas.get(key);
			if (delta == null)
				return EmptyUnionTokenDelta.get();

			return new SingleUnionTokenDelta<K>(key, delta);
		}

		@Override
		public UnionTokenDelta<K> partialExcluding(K key) {
			checkNotNull(key);

			if (!this.deltas.containsKey(key))
				return this;

			// Maps.filterKeys returns a view. Since the backing map is immutable, the view never
			// changes, so no copy is taken.
			Map<K, TokenDelta> filtered = Maps.filterKeys(this.deltas, Predicates.not(Predicates.equalTo(key)));
			if (filtered.isEmpty())
				return EmptyUnionTokenDelta.get();
			if (filtered.size() == 1) {
				Map.Entry<K, TokenDelta> entry = Iterables.getOnlyElement(filtered.entrySet());
				return new SingleUnionTokenDelta<K>(entry.getKey(), entry.getValue());
			}
			return new RegularUnionTokenDelta<K>(filtered, true);
		}
	}
}
