/*
 * Builds and interns immutable contexts, which are ordered lists of steps. provide looks up a
 * cache keyed on the steps' contents and creates a context only on a miss, so equal sequences
 * normally share one instance. Each context is a read-only list whose concat and removeTail return
 * new contexts through the same provider. Appending a step that is already present throws an error
 * that names the whole chain.
 */
package com.cyderex.generator.expand;

import java.security.InvalidParameterException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ContextProvider {

	private class DefaultContext extends AbstractList<ContextStep> implements Context {

		private final ContextStep[] steps;
		
		protected DefaultContext(ContextStep[] steps) {
			if (steps != null && steps.length > 0) {
				// Cloned so later writes to the caller's array cannot change this context or its
				// cache key; null or empty input uses the shared empty array instead.
				this.steps = (ContextStep[]) ArrayUtils.clone(steps);
			} else {
				this.steps = EMPTY_STEP_ARRAY;
			}
		}
		
		public ContextStep get(int index) {
			if (index >= 0 && index < steps.length) {
				return steps[index];
			} else {
				throw new IndexOutOfBoundsException();
			}
		}
		@Override
		public int size() {
			return steps.length;
		}
		
		public Context concat(ContextStep step) {
			if (step == null)
				return this;
			// A step may occur only once: for steps [a, b], concat(a) throws with the chain a -> b
			// -> a.
			if (ArrayUtils.contains(steps, step))
				throw new InvalidParameterException("Recursion found in modules: "
						+ StringUtils.join(steps, " -> ") + " -> " + step);
			ContextStep[] arr = new ContextStep[steps.length + 1];
			System.arraycopy(steps, 0, arr, 0, steps.length);
			arr[steps.length] = step;
			return provide(arr);
		}
		
		/**
		 * Compares from the tail: for [a, b, c] the suffix [b, c] matches, [a, c] does not, and an
		 * empty suffix matches.
		 */
		public boolean endsWith(Context suffix) {
			if (suffix == null || suffix.size() > steps.length)
				return false;
			int iStep = steps.length - 1;
			for (int iSuffix = suffix.size() - 1; iSuffix >= 0; iSuffix--) {
				if (!ObjectUtils.equals(steps[iStep], suffix.get(iSuffix)))
					return false;
				iStep--;
			}
			return true;
		}
		
		public Context concat(Context suffix) {
			if (suffix == null || suffix.isEmpty())
				return this;
			ContextStep[] arr = new ContextStep[steps.length + suffix.size()];
			System.arraycopy(steps, 0, arr, 0, steps.length);
			int i = steps.length;
			for (ContextStep s : suffix) {
				arr[i++] = s;
			}
			return provide(arr);
		}
		
		/**
		 * subarray clamps its bounds, so a count equal to or above the size gives the empty
		 * context.
		 */
		public Context removeTail(int count) {
			return provide((ContextStep[]) ArrayUtils.subarray(steps, 0, steps.length - count));
		}
		
		public ContextStep first() {
			return steps.length > 0 ? steps[0] : null;
		}	
		
		public ContextStep last() {
			return steps.length > 0 ? steps[steps.length - 1] : null;
		}
		
		@Override
		public boolean equals(Object o) {
			if(this == o) return true;
			if(!(o instanceof DefaultContext)) return false;
			return Arrays.equals(steps, ((DefaultContext)o).steps);
		}
		
		@Override
		public int hashCode() {
			return Arrays.hashCode(steps);
		}
		
		@Override
		public String toString() {
			return Arrays.toString(steps);
		}
	}

	private static final ContextStep[] EMPTY_STEP_ARRAY = new ContextStep[0];
	
	private Map<ArrayKey<ContextStep>, DefaultContext> cache = new ConcurrentHashMap<ArrayKey<ContextStep>, DefaultContext>(); 
	
	public Context provideEmpty() {
		return provide(EMPTY_STEP_ARRAY); 
	}
	
	/**
	 * Double-checked: cache hits skip the lock, and the second lookup under the lock keeps racing
	 * threads from storing two instances. The stored key wraps the context's cloned array, not the
	 * caller's.
	 */
	public Context provide(ContextStep ... steps) {
		DefaultContext context = cache.get(new ArrayKey<ContextStep>(steps));
		if(context == null) {
			synchronized (this) {
				if((context = cache.get(new ArrayKey<ContextStep>(steps))) == null) {
					context = new DefaultContext(steps);
					cache.put(new ArrayKey<ContextStep>(context.steps), context);
				}
			}
		}
		return context;
	}
	
	/**
	 * Gives arrays content-based equals and hashCode, without copying the wrapped array.
	 */
	private static class ArrayKey<T> {
		
		private final T[] array;
		
		ArrayKey(T[] array) {
			this.array = array;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(this == obj) return true;
			if(!(obj instanceof ArrayKey)) return false;
			return Arrays.equals(array, ((ArrayKey<?>)obj).array);
		}
		
		@Override
		public int hashCode() {
			return Arrays.hashCode(array);
		}
		
	}
	
}
