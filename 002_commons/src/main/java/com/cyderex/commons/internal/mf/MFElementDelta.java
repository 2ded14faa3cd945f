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
    case ADDED:
      // Cancel out
      kinds = NOOP;
      break;
    case REMOVED:
      // Noop
      break;
    case CHANGED:
      // CHANGED -> REMOVED
      kinds = REMOVED;
      break;
    case REORDERED:
      // REORDERED -> REMOVED
      kinds = REMOVED;
      break;
    case CHANGED | REORDERED:
      // CHANGED + REORDERED -> REMOVED
      kinds = REMOVED;
      break;
    default:
      // Just a guess for unkown kinds
      kinds = REMOVED;
    }

    // Every kind transition drops the recorded attribute values, but textChanged is left as it
    // was.
    changedAtts = null;
  }

  public final void added() {
    switch (kinds) {
    case ADDED:
      // Noop
      break;
    case REMOVED:
      // REMOVED -> REORDERED
      kinds = REORDERED;
      break;
    case CHANGED:
      // CHANGED -> ADDED
      kinds = ADDED;
      break;
    case REORDERED:
      // REORDERED -> ADDED
      kinds = ADDED;
      break;
    case CHANGED | REORDERED:
      // CHANGED + REORDERED -> ADDED: cannot recover CHANGED kind
      kinds = ADDED;
      break;
    default:
      // Just a guess for unkown kinds
      kinds = ADDED;
    }

    changedAtts = null;
  }

  public final void reordered(IMFElement oldParentElem) {
    // The parent passed in is kept only for the first reorder, so the original parent stays.
    if ((kinds & REORDERED) == 0) {
      this.oldParentElem = oldParentElem;
    }
    switch (kinds) {
    case ADDED:
      // Noop
      break;
    case REMOVED:
      // REMOVED -> REORDERED
      kinds = REORDERED;
      break;
    case CHANGED:
      // CHANGED -> CHANGED + REORDERED
      kinds = CHANGED | REORDERED;
      break;
    case REORDERED:
      // Noop
      break;
    case CHANGED | REORDERED:
      // Noop
      break;
    default:
      // Just a guess for unkown kinds
      kinds = REORDERED;
    }

    changedAtts = null;
  }

  public final void aboutToChangeAttribute(String attrQName) {
    switch (kinds) {
    // On an added or removed element no old attribute values are kept.
    case ADDED:
      // Noop
      changedAtts = null;
      break;
    case REMOVED:
      // Noop
      changedAtts = null;
      break;
    case CHANGED:
      // Noop
      updateChangedAttributes(attrQName);
      break;
    case REORDERED:
      // REORDERED -> CHANGED + REORDERED
      updateChangedAttributes(attrQName);
      kinds = CHANGED | REORDERED;
      break;
    case CHANGED | REORDERED:
      // Noop
      updateChangedAttributes(attrQName);
      break;
    default:
      // Just a guess for unkown kinds
      updateChangedAttributes(attrQName);
      kinds = CHANGED;
    }
  }

  public final void aboutToChangeText() {
    switch (kinds) {
    case ADDED:
      // Noop
      break;
    case REMOVED:
      // Noop
      break;
    case CHANGED:
      // Noop
      textChanged = true;
      break;
    case REORDERED:
      // REORDERED -> CHANGED + REORDERED
      kinds = CHANGED | REORDERED;
      textChanged = true;
      break;
    case CHANGED | REORDERED:
      // Noop
      textChanged = true;
      break;
    default:
      // Just a guess for unkown kinds
      textChanged = true;
      kinds = CHANGED;
    }
  }

  private String getKindsAsString() {
    if (kinds == ADDED) {
      return "ADDED";
    }

    if (kinds == REMOVED) {
      return "REMOVED";
    }

    if (kinds == CHANGED) {
      return "CHANGED";
    }

    if (kinds == REORDERED) {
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
