package com.cyderex.generator.expand;

import java.util.List;

/**
 * A special list of {@link ContextStep} objects that knows how to produce new
 * contexts in combination with other contexts.
 * 
 *
 */
public interface Context extends List<ContextStep> {

  Context concat(ContextStep step);

  Context concat(Context context);

  /**
   * Used to detect that one context is a suffix of another.
   */
  boolean endsWith(Context context);

  Context removeTail(int count);

  ContextStep first();

  ContextStep last();
}
