/*
 * Contract for extra methods on a target type; TypeExtensions calls isActive and acceptsMethod
 * before invokeMethod, whose result may be null.
 */
package com.cyderex.commons.transform.groovy.mixin;

import java.lang.reflect.InvocationTargetException;

import javax.annotation.Nullable;

public interface TypeExtension<T> {

	Class<T> getTargetType();

	boolean isActive();

	boolean acceptsMethod(T target, String methodName);

	@Nullable
	Object invokeMethod(T target, String methodName, Object[] args)
		throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

}
