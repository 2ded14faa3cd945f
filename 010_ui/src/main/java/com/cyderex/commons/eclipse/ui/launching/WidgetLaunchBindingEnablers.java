/*
 * Builds IWidgetLaunchBindingEnabler predicates that decide, from a launch configuration and a
 * widget binding, whether a binding is enabled. The two constants give fixed answers. The
 * hasAttribute variants read the binding's attribute for a provider from the configuration and
 * compare it with an expected string or boolean. not, and and or combine enablers into trees; and
 * and or take a null-checked copy of their arguments and test them in order, stopping early. The
 * composites define equals, hashCode and toString over their operands.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public final class WidgetLaunchBindingEnablers {
	private WidgetLaunchBindingEnablers() {
	}

	public static final IWidgetLaunchBindingEnabler ALWAYS_TRUE = new IWidgetLaunchBindingEnabler() {
		@Override
		public boolean isEnabled(ILaunchConfiguration conf,
				WidgetLaunchBinding<?> binding) {
			return true;
		}
	};

	public static final IWidgetLaunchBindingEnabler ALWAYS_FALSE = new IWidgetLaunchBindingEnabler() {
		@Override
		public boolean isEnabled(ILaunchConfiguration conf,
				WidgetLaunchBinding<?> binding) {
			return false;
		}
	};

	public static IWidgetLaunchBindingEnabler not(
			IWidgetLaunchBindingEnabler enabler) {
		return new NotWidgetLaunchBindingEnabler(enabler);
	}

	/**
	 * With no arguments the result is an AndPredicate over an empty list, which always returns
	 * true.
	 */
	public static IWidgetLaunchBindingEnabler and(
			IWidgetLaunchBindingEnabler... components) {
		return new AndPredicate(defensiveCopy(components));
	}

	/**
	 * With no arguments the result is an OrPredicate over an empty list, which always returns
	 * false.
	 */
	public static IWidgetLaunchBindingEnabler or(
			IWidgetLaunchBindingEnabler... components) {
		return new OrPredicate(defensiveCopy(components));
	}

	public static IWidgetLaunchBindingEnabler hasAttribute(
			ILaunchAttributeProvider attr, String value) {
		// A null expected value is matched as the empty string.
		return new HasLaunchAttributeStringValueEnabler(attr,
				Strings.nullToEmpty(value));
	}

	public static IWidgetLaunchBindingEnabler hasAttribute(
			ILaunchAttributeProvider attr, boolean value) {
		return new HasLaunchAttributeBooleanValueEnabler(attr, value);
	}

	private static class HasLaunchAttributeStringValueEnabler implements
			IWidgetLaunchBindingEnabler {
		private final ILaunchAttributeProvider attr;
		private String value;

		public HasLaunchAttributeStringValueEnabler(
				ILaunchAttributeProvider attr, String value) {
			this.attr = attr;
			Preconditions.checkNotNull(this.attr);
			this.value = value;
		}

		public boolean isEnabled(ILaunchConfiguration conf,
				WidgetLaunchBinding<?> binding) {
			try {
				// The attribute key comes from the binding, so one provider can resolve to
				// different keys for different bindings. A CoreException while reading counts as
				// not enabled.
				return LaunchConfigurations.getString(binding.getAttribute(attr),
						conf).equals(value);
			} catch (CoreException e) {
				return false;
			}
		}
	}

	private static class HasLaunchAttributeBooleanValueEnabler implements
			IWidgetLaunchBindingEnabler {
		private final ILaunchAttributeProvider attr;
		private boolean value;

		public HasLaunchAttributeBooleanValueEnabler(
				ILaunchAttributeProvider attr, boolean value) {
			this.attr = attr;
			Preconditions.checkNotNull(this.attr);
			this.value = value;
		}

		public boolean isEnabled(ILaunchConfiguration conf,
				WidgetLaunchBinding<?> binding) {
			try {
				// The stored boolean is compared with ==, and a CoreException while reading gives
				// false whatever the expected value is.
				return LaunchConfigurations.getBoolean(binding.getAttribute(attr),
						conf) == value;
			} catch (CoreException e) {
				return false;
			}
		}
	}

	private static class NotWidgetLaunchBindingEnabler implements
			IWidgetLaunchBindingEnabler, Serializable {
		final IWidgetLaunchBindingEnabler enabler;

		NotWidgetLaunchBindingEnabler(IWidgetLaunchBindingEnabler enabler) {
			this.enabler = Preconditions.checkNotNull(enabler);
		}

		@Override
		public boolean isEnabled(ILaunchConfiguration conf,
				WidgetLaunchBinding<?> binding) {
			return !enabler.isEnabled(conf, binding);
		}

		@Override
		public int hashCode() {
			// The bitwise complement keeps Not(x) and x from sharing a hash while equal operands
			// still hash equally.
			return ~enabler.hashCode();
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (obj instanceof NotWidgetLaunchBindingEnabler) {
				NotWidgetLaunchBindingEnabler that = (NotWidgetLaunchBindingEnabler) obj;
				// Two negations are equal only when their wrapped enablers are equal.
				return enabler.equals(that.enabler);
			}
			return false;
		}

		private static final long serialVersionUID = 0;

		@Override
		public String toString() {
			return new StringBuilder("Not(").append(enabler.toString()).append(")").toString();
		}
	}

	/**
	 * Arrays.asList only wraps the caller's array, so the overload below copies it into a new
	 * list. Later writes to that array then leave the predicate unchanged.
	 */
	private static <T> List<T> defensiveCopy(T... array) {
		return defensiveCopy(Arrays.asList(array));
	}

	static <T> List<T> defensiveCopy(Iterable<T> iterable) {
		ArrayList<T> list = new ArrayList<T>();
		for (T element : iterable) {
			// A null element fails with NullPointerException here, when the composite is built,
			// rather than later in isEnabled.
			list.add(Preconditions.checkNotNull(element));
		}
		return list;
	}

	private static class AndPredicate implements IWidgetLaunchBindingEnabler,
			Serializable {
		private final List<? extends IWidgetLaunchBindingEnabler> components;

		private AndPredicate(
				List<? extends IWidgetLaunchBindingEnabler> components) {
			this.components = components;
		}

		public boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding) {
			for (IWidgetLaunchBindingEnabler enabler : components) {
				// Evaluation stops at the first false. For and(a, b) with a false, b is never
				// called.
				if (!enabler.isEnabled(conf, binding)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			// A different constant is added in OrPredicate, so And and Or over equal lists usually
			// hash differently.
			return components.hashCode() + 306654252;
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (obj instanceof AndPredicate) {
				AndPredicate that = (AndPredicate) obj;
				// List equality depends on order, so and(a, b) does not equal and(b, a).
				return components.equals(that.components);
			}
			return false;
		}

		private static final long serialVersionUID = 0;

		private static final Joiner COMMA_JOINER = Joiner.on(",");

		@Override
		public String toString() {
			// Gives output such as And(x,y), using each component's own toString.
			return new StringBuilder("And(").append(COMMA_JOINER.join(components)).append(")").toString();
		}
	}

	private static class OrPredicate implements IWidgetLaunchBindingEnabler,
			Serializable {
		private final List<? extends IWidgetLaunchBindingEnabler> components;

		private OrPredicate(
				List<? extends IWidgetLaunchBindingEnabler> components) {
			this.components = components;
		}

		public boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding) {
			for (IWidgetLaunchBindingEnabler enabler : components) {
				// Evaluation stops at the first true. For or(a, b) with a true, b is never called.
				if (enabler.isEnabled(conf, binding)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			return components.hashCode() + 87855567;
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (obj instanceof OrPredicate) {
				OrPredicate that = (OrPredicate) obj;
				return components.equals(that.components);
			}
			return false;
		}

		private static final long serialVersionUID = 0;

		private static final Joiner COMMA_JOINER = Joiner.on(",");

		@Override
		public String toString() {
			return new StringBuilder("Or(").append(COMMA_JOINER.join(components)).append(")").toString();
		}

	}
}
