/*
 * Typed conversion contract that exposes its input and output classes and converts a nullable
 * value within an invocation context.
 */
package com.cyderex.commons.base.reflect;

import javax.annotation.Nullable;

public interface ValueConverter<F, T> {

  Class<? extends F> getInputType();

  Class<? extends T> getOutputType();

  @Nullable
  T convert(@Nullable F value, InvocationContext ctx);
}
