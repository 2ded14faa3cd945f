/*
 * Singleton tree element whose text is "Other Projects"; equality and hashing use only that name,
 * so instances of this class always compare equal.
 */
package com.cyderex.commons.mf.ui.explorer.views;

import org.apache.commons.lang.ObjectUtils;

public final class OtherWorkingSetGroupNode {

  private String name = "Other Projects";

  public final static OtherWorkingSetGroupNode INSTANCE = new OtherWorkingSetGroupNode();

  private OtherWorkingSetGroupNode() {
    // do nothing
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof OtherWorkingSetGroupNode)) {
      return false;
    }
    OtherWorkingSetGroupNode node = (OtherWorkingSetGroupNode) obj;
    return this.name.equals(node.name);
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hashCode(name);
  }

}
