/*
 * Contract for testing whether one class can be coerced to another, and for coercing a possibly
 * null value for a given class.
 */
package com.cyderex.commons.base.reflect;

import javax.annotation.Nullable;

public interface ValueCoercer {

  boolean isCoercible(Class<?> type, Class<?> targetType);

  @Nullable
  Object coerce(Class<?> type, @Nullable Object value);
}
