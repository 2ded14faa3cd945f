/*
 * Wraps an element's public type when no special input element type is known for the editor's
 * input. Equality and hash use only the public type and require exactly the same class, so two
 * wrappers of one type are equal. The string form is built once and then cached.
 */
package com.cyderex.commons.mf.ui.palette;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;

public final class DefaultSpecialInputElementType implements ISpecialInputElementType {
	
	private final Class<? extends IMFElement> publicType;
	private String asString;

	public DefaultSpecialInputElementType(Class<? extends IMFElement> publicType) {
		this.publicType = Preconditions.checkNotNull(publicType);
	}

	@Override
	public final Class<? extends IMFElement> getPublicType() {
		return publicType;
	}


	@Override
	public int hashCode() {
		return publicType.hashCode();
	}


	@Override
	public boolean equals(Object obj) {
		if (obj == null || !obj.getClass().equals(getClass())) {
			return false;
		}
		ISpecialInputElementType other = (ISpecialInputElementType) obj;
		if (!Objects.equal(other.getPublicType(), getPublicType())) {
			return false;
		}
		return true;
	}


	/**
	 * Appending a Class uses its toString, so an interface a.Foo yields
	 * "DefaultSpecialInputElementType.interface a.Foo".
	 */
	private String computeAsString() {
		return new StringBuilder(getClass().getSimpleName()).append
				(".").append(publicType).toString();
	}


	@Override
	public final String toString() {
		if (asString == null) {
			asString = computeAsString();
		}
		if (asString == null) {
			asString = super.toString();
		}
		return asString;
	}

}
