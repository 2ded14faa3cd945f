/*
 * Runs a fixed, non-empty list of fixes under one description; the list is copied once at
 * construction, and the element type is taken from the first fix.
 */
package com.cyderex.commons.mf.ui.validation;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A fix which runs a sequence of known fixes.
 */
public class SequenceFix<E> extends DelegatingFix<E> {
  private static final long serialVersionUID = 1702433662258636641L;
  private final List<IFix<E>> fixes;

  public SequenceFix(String description, Iterable<? extends IFix<E>> fixes) {
    super(description);
    this.fixes = ImmutableList.copyOf(fixes);
    // The emptiness check makes sure fixes.get(0) in getElementType always has an element to
    // return.
    Preconditions.checkArgument(!this.fixes.isEmpty(), "Fixes sequence is empty");
  }

  @Override
  public Class<E> getElementType() {
    return fixes.get(0).getElementType();
  }
  
  @Override
  protected List<IFix<E>> createFixes(IFixContext<E> fixContext) {
    return fixes;
  }
}
