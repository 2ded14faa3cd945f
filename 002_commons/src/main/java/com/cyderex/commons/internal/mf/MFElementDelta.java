package com.cyderex.commons.internal.mf;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Records the net change to one element as a kinds code: 1 ADDED, 16 REMOVED, 256 CHANGED, 4096
 * REORDERED, and 4352 (256 + 4096) for CHANGED plus REORDERED. The code is 0 when an add is
 * cancelled by a delete.
 */
public final class MFElementDelta implements IMFElementDelta {
  private final IMFElement changedElem;
  private final IMFRootElement rootElement;
  private IMFElement oldParentElem;
  private int kinds;
  private Map<String, String> changedAtts;
  private boolean textChanged;

  public MFElementDelta(IMFElement changedElem, IMFRootElement rootElement) {
    this.rootElement = Preconditions.checkNotNull(rootElement);
    this.changedElem = Preconditions.checkNotNull(changedElem);
    // The parent at creation counts as the old parent until reordered replaces it.
    oldParentElem = changedElem.getParentElement();
  }

  public final IMFElement getElement() {
    return changedElem;
  }

  public final IMFRootElement getRootElement() {
    return rootElement;
  }

  public final IMFElement getOldParentElement() {
    return oldParentElem;
  }

  public final int getKinds() {
    return kinds;
  }

  public final Set<String> getChangedAttributeNames() {
    if (changedAtts != null) {
      return Collections.unmodifiableSet(changedAtts.keySet());
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * An attribute whose recorded old value is null reports true here, as its name appears in
   * getChangedAttributeNames.
   */
  public final boolean isAttributeChanged(String attrQName) {
    if (changedAtts != null) {
      if (changedAtts.containsKey(attrQName)) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public final boolean isTextChanged() {
    return textChanged;
  }

  public final String getOldAttributeValue(String attrQName) {
    if (changedAtts != null) {
      return changedAtts.get(attrQName);
    } else {
      return null;
    }
  }

  public final void aboutToDelete() {
    switch (kinds) {
    case 1:
      // Cancel out
      kinds = 0;
      break;
    case 16:
      // Noop
      break;
    case 256:
      // CHANGED -> REMOVED
      kinds = 16;
      break;
    case 4096:
      // REORDERED -> REMOVED
      kinds = 16;
      break;
    case 4352:
      // CHANGED + REORDERED -> REMOVED
      kinds = 16;
      break;
    default:
      // Just a guess for unkown kinds
      kinds = 16;
    }

    // Every kind transition drops the recorded attribute values, but textChanged is left as it
    // was.
    changedAtts = null;
  }

  public final void added() {
    switch (kinds) {
    case 1:
      // Noop
      break;
    case 16:
      // REMOVED -> REORDERED
      kinds = 4096;
      break;
    case 256:
      // CHANGED -> ADDED
      kinds = 1;
      break;
    case 4096:
      // REORDERED -> ADDED
      kinds = 1;
      break;
    case 4352:
      // CHANGED + REORDERED -> ADDED: cannot recover CHANGED kind
      kinds = 1;
      break;
    default:
      // Just a guess for unkown kinds
      kinds = 1;
    }

    changedAtts = null;
  }

  public final void reordered(IMFElement oldParentElem) {
    // The parent passed in is kept only for the first reorder, so the original parent stays.
    if ((kinds & 4096) == 0) {
      this.oldParentElem = oldParentElem;
    }
    switch (kinds) {
    case 1:
      // Noop
      break;
    case 16:
      // REMOVED -> REORDERED
      kinds = 4096;
      break;
    case 256:
      // CHANGED -> CHANGED + REORDERED
      kinds = 4352;
      break;
    case 4096:
      // Noop
      break;
    case 4352:
      // Noop
      break;
    default:
      // Just a guess for unkown kinds
      kinds = 4096;
    }

    changedAtts = null;
  }

  public final void aboutToChangeAttribute(String attrQName) {
    switch (kinds) {
    // On an added or removed element no old attribute values are kept.
    case 1:
      // Noop
      changedAtts = null;
      break;
    case 16:
      // Noop
      changedAtts = null;
      break;
    case 256:
      // Noop
      updateChangedAttributes(attrQName);
      break;
    case 4096:
      // REORDERED -> CHANGED + REORDERED
      updateChangedAttributes(attrQName);
      kinds = 4352;
      break;
    case 4352:
      // Noop
      updateChangedAttributes(attrQName);
      break;
    default:
      // Just a guess for unkown kinds
      updateChangedAttributes(attrQName);
      kinds = 256;
    }
  }

  public final void aboutToChangeText() {
    switch (kinds) {
    case 1:
      // Noop
      break;
    case 16:
      // Noop
      break;
    case 256:
      // Noop
      textChanged = true;
      break;
    case 4096:
      // REORDERED -> CHANGED + REORDERED
      kinds = 4352;
      textChanged = true;
      break;
    case 4352:
      // Noop
      textChanged = true;
      break;
    default:
      // Just a guess for unkown kinds
      textChanged = true;
      kinds = 256;
    }
  }

  private String getKindsAsString() {
    if (kinds == 1) {
      return "ADDED";
    }

    if (kinds == 16) {
      return "REMOVED";
    }

    if (kinds == 256) {
      return "CHANGED";
    }

    if (kinds == 4096) {
      return "REORDERED";
    }

    return "NOOP";
  }

  public String toString() {
    return super.toString() + "_" + getKindsAsString();
  }

  /**
   * Only the first value seen for an attribute is kept, so getOldAttributeValue gives the value
   * from before the earliest change. An entry holding null is kept as well.
   */
  private final void updateChangedAttributes(String attrQName) {
    if (changedAtts == null) {
      changedAtts = new HashMap<String, String>();
    } else if (changedAtts.containsKey(attrQName)) {
      return;
    }

    changedAtts.put(attrQName, changedElem
        .valueOf('@' + attrQName));
  }
}
