/*
 * Adds methods to a class for Groovy dispatch by replacing its registered metaclass with a
 * delegating wrapper that asks TypeExtension objects first. addExtension and removeExtension
 * create this wrapper lazily, once per class, and then edit its list. Both invokeMethod overrides
 * use the first active extension that accepts the name, or else fall back to the metaclass
 * registered before the wrapper.
 */
package com.cyderex.commons.transform.groovy.mixin;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import groovy.lang.DelegatingMetaClass;
import groovy.lang.MetaClass;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.codehaus.groovy.runtime.InvokerHelper;

public final class TypeExtensions {

	private TypeExtensions() {
	}

	/**
	 * Keys are weak so a class can still be unloaded; every read and write happens in
	 * retrieveExtensionMetaClass under a lock on this map.
	 */
	private static Map<Class<?>, ExtensionMetaClass> extensionMetaClasses = new WeakHashMap<>();

	public static <T> void addExtension(Class<? extends T> targetType, TypeExtension<T> extension) {
		Preconditions.checkNotNull(extension);
		ExtensionMetaClass emc = retrieveExtensionMetaClass(targetType);
		emc.extensions.add(extension);
	}

	public static <T> void removeExtension(Class<? extends T> targetType, TypeExtension<T> extension) {
		Preconditions.checkNotNull(extension);
		// Removing from a class that has no wrapper yet still installs one, with an empty list
		// that passes every call through.
		ExtensionMetaClass emc = retrieveExtensionMetaClass(targetType);
		emc.extensions.remove(extension);
	}

	private static ExtensionMetaClass retrieveExtensionMetaClass(Class<?> targetType) {
		Preconditions.checkNotNull(targetType);
		synchronized (extensionMetaClasses) {
			ExtensionMetaClass existing = extensionMetaClasses.get(targetType);
			if (existing == null) {
				// The previous metaclass becomes the delegate, so calls that no extension claims
				// keep their former behaviour.
				MetaClass previous = InvokerHelper.getMetaRegistry().getMetaClass(targetType);
				existing = new ExtensionMetaClass(previous);
				InvokerHelper.getMetaRegistry().setMetaClass(targetType, existing);
				extensionMetaClasses.put(targetType, existing);
			}
			return existing;
		}
	}

	private static final class ExtensionMetaClass extends DelegatingMetaClass {

		/**
		 * Copy-on-write lets adds and removes run while lookupExtension iterates without a lock;
		 * insertion order sets precedence.
		 */
		final List<TypeExtension<?>> extensions = Lists.newCopyOnWriteArrayList();

		ExtensionMetaClass(MetaClass delegate) {
			super(delegate);
		}

		@Override
		public Object invokeMethod(Object receiver, String methodName, Object arguments) {
			TypeExtension<?> extension = lookupExtension(receiver, methodName);
			if (extension == null) {
				return super.invokeMethod(receiver, methodName, arguments);
			}

			// Extensions always get an array: a lone String argument becomes a one-element array,
			// and null becomes {null}.
			if (!(arguments instanceof Object[])) {
				return invokeExtensionMethod(extension, receiver, methodName, new Object[] {arguments});
			}

			return invokeExtensionMethod(extension, receiver, methodName, (Object[]) arguments);
		}

		@Override
		public Object invokeMethod(Object receiver, String methodName, Object[] arguments) {
			TypeExtension<?> extension = lookupExtension(receiver, methodName);
			if (extension == null) {
				return super.invokeMethod(receiver, methodName, arguments);
			}

			return invokeExtensionMethod(extension, receiver, methodName, arguments);
		}

		private <T> Object invokeExtensionMethod(TypeExtension<T> extension, Object receiver, String methodName,
			Object[] args) {
			try {
				T castReceiver = extension.getTargetType().cast(receiver);
				return extension.invokeMethod(castReceiver, methodName, args);
			}
			catch (InvocationTargetException e) {
				// The extension's own exception is rethrown unwrapped; Throwables.propagate wraps
				// it in RuntimeException only when it is checked.
				throw Throwables.propagate(e.getCause());
			}
			catch (Exception e) {
				throw new RuntimeException(String.format("Error invocating extension method '%s' on %s", methodName,
					receiver));
			}

		}

		private <T> boolean acceptsExtensionMethod(TypeExtension<T> extension, Object receiver, String methodName) {
			// A receiver outside the extension's target type makes cast throw ClassCastException
			// here, outside any catch.
			T castReceiver = extension.getTargetType().cast(receiver);
			return extension.acceptsMethod(castReceiver, methodName);
		}

		/**
		 * First match wins; an inactive extension is skipped even if it would accept the name, and
		 * null means delegate.
		 */
		private TypeExtension<?> lookupExtension(Object receiver, String methodName) {
			for (TypeExtension<?> extension : extensions) {
				if (extension.isActive() && acceptsExtensionMethod(extension, receiver, methodName)) {
					return extension;
				}
			}

			return null;
		}

	}

}
