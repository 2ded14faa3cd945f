package com.cyderex.commons.base;

/**
 * Pairs a read of the enabled state with its setter; semantics lie with implementors.
 */
public interface Enablable {

    boolean isEnabled();

    void setEnabled(boolean e);

}
