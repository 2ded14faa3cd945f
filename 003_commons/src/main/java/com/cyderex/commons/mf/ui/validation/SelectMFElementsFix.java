/*
 * Supplies DistributedFix with a target list and a delegate fix, the targets being the elements
 * that a select expression returns when run on a given element; the expression must be non-null
 * and cannot change after construction.
 */
package com.cyderex.commons.mf.ui.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Applies a fix to all elements found via a particular select expression
 * 
 */
public class SelectMFElementsFix extends DistributedFix<IMFElement> {
  private static final long serialVersionUID = 2118597116274795367L;
  private final String selectExpr;

  public SelectMFElementsFix(String selectExpr, IFix<IMFElement> delegate) {
    super(delegate);
    this.selectExpr = Preconditions.checkNotNull(selectExpr);
  }

  @Override
  public final Class<IMFElement> getElementType() {
    return IMFElement.class;
  }

  @Override
  protected List<IMFElement> findElements(IMFElement element) {
    return element.selectElements(selectExpr);
  }
}
