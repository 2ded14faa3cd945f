/*
 * Builds a JFace label provider that picks a per-class label supplier for each element.
 * typeFunction maps an element to a class key, and register fills the key-to-supplier map. build
 * checks that the registered keys match the declared types exactly, then copies the settings into
 * the provider. Elements outside the base type, or whose key has no supplier, get the plain
 * LabelProvider text and image.
 */
package com.cyderex.commons.eclipse.ui.viewers;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public final class LabelSupplierProviderBuilder<T> {

	private Class<T> baseType;
	private Iterable<Class<? extends T>> types;
	/**
	 * Chooses the map key for a value; the key is whatever class this returns, not the value's
	 * runtime class.
	 */
	private Function<T, Class<? extends T>> typeFunction;
	private Map<Class<? extends T>, ILabelSupplier<? extends T>> supplierMap;

	public LabelSupplierProviderBuilder(Class<T> baseType) {
		this.supplierMap = Maps.newHashMap();
		this.baseType = baseType;
	}

	public LabelSupplierProviderBuilder<T> types(Iterable<Class<? extends T>> types) {
		this.types = types;
		return this;
	}

	public LabelSupplierProviderBuilder<T> typeFunction(Function<T, Class<? extends T>> typeFunction) {
		this.typeFunction = typeFunction;
		return this;
	}



	/**
	 * Registering the same class again replaces the earlier supplier.
	 */
	public <E extends T> LabelSupplierProviderBuilder<T> register(Class<? extends E> cl, ILabelSupplier<E> labelSupplier) {
		supplierMap.put(cl, labelSupplier);
		return this;
	}
	
	/**
	 * typeFunction, baseType and types must be set, or this throws NullPointerException. Example:
	 * types {A, B} with a supplier only for A fails with the missing-supplier message for B, and
	 * an extra supplier for C fails with the unexpected-supplier message.
	 */
	public ILabelProvider build() {
		Preconditions.checkNotNull(typeFunction);
		Preconditions.checkNotNull(baseType);
		Preconditions.checkNotNull(types);
		// Check type that do not have supplier
		Set<Class<? extends T>> unregisteredTypes = Sets.difference(
				Sets.newHashSet(types), Sets.newHashSet(supplierMap.keySet()));
		Preconditions.checkState(unregisteredTypes.isEmpty(),
				"Missing label supplier for the following type(s): %s",
				unregisteredTypes);
		// Check unexpected supplier
		Set<Class<? extends T>> unexpectedTypes = Sets.difference(
				Sets.newHashSet(supplierMap.keySet()), Sets.newHashSet(types));
		Preconditions.checkState(unexpectedTypes.isEmpty(),
				"Unexpected label supplier for the following type(s): %s",
				unexpectedTypes);
		return new LabelSupplierProvider<T>(this);
	}
	
	private static final class LabelSupplierProvider<T> extends LabelProvider {

		private Class<T> baseType;
		private Map<Class<? extends T>, ILabelSupplier<? extends T>> supplierMap;
		private Function<T, Class<? extends T>> typeFunction;

		private LabelSupplierProvider(LabelSupplierProviderBuilder<T> builder) {
			this.baseType = builder.baseType;
			this.typeFunction = builder.typeFunction;
			// Snapshot of the map, so later register calls on the builder do not change a built
			// provider; ImmutableMap rejects null keys and values.
			this.supplierMap = ImmutableMap.copyOf(builder.supplierMap);
		}

		@SuppressWarnings("unchecked")
		public String getText(Object obj) {
			if (baseType.isInstance(obj)) {
				T typedObj = baseType.cast(obj);
				Class<? extends T> cl = typeFunction.apply(typedObj);
				// The unchecked cast relies on typeFunction returning the class under which a
				// supplier for this object's type was registered.
				ILabelSupplier<T> supplier = (ILabelSupplier<T>) supplierMap.get(cl);
				if (supplier != null) {
					return supplier.getText(typedObj);
				}
			}
			return super.getText(obj);
		}

		@SuppressWarnings("unchecked")
		public Image getImage(Object obj) {
			if (baseType.isInstance(obj)) {
				T typedObj = baseType.cast(obj);
				Class<? extends T> cl = typeFunction.apply(typedObj);
				ILabelSupplier<T> supplier = (ILabelSupplier<T>) supplierMap.get(cl);
				if (supplier != null) {
					return supplier.getImage(typedObj);
				}
			}
			return super.getImage(obj);
		}
	}
}
