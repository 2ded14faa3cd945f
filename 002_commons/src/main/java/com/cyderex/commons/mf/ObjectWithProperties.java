/*
 * Pairs an arbitrary object, possibly null, with a mutable map of key/value properties.
 * setProperty returns the same instance so calls can be chained. Two instances are equal only when
 * both the wrapped objects and the property maps are equal.
 */
package com.cyderex.commons.mf;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

public final class ObjectWithProperties {

	private final Map<Object, Object> fProperties = Maps.newHashMap();
	private final Object fObject;
	/**
	 * Computed once from the wrapped object (0 when it is null) and never from the properties, so
	 * equal instances always share a hash.
	 */
	private final int fHasCode;

	public ObjectWithProperties(Object object) {
		this.fObject = object;
		this.fHasCode = object != null ? object.hashCode() : 0;
	}

	public Object getObject() {
		return fObject;
	}

	public ObjectWithProperties setProperty(Object key, Object value) {
		this.fProperties.put(key, value);
		return this;
	}

	public Object getProperty(Object key) {
		return this.fProperties.get(key);
	}

	public Map<Object, Object> getProperties() {
		// A read-only view, so later setProperty calls are visible through a map obtained earlier.
		return Collections.unmodifiableMap(fProperties);
	}

	// equals and hashcode

	@Override
	public int hashCode() {
		return this.fHasCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ObjectWithProperties)) {
			return false;
		}

		ObjectWithProperties other = (ObjectWithProperties) obj;
		if (!Objects.equal(other.fObject, this.fObject)) {
			return false;
		}
		if (!Objects.equal(other.fProperties, this.fProperties)) {
			return false;
		}
		return true;
	}

}
