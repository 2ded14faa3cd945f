package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;

/**
 * A strategy used by the {@link MFPostUpdater} to just after the modification
 * of a {@link IMFElement} in order to wrap the update in a consistent state (or
 * in a final consisten state).
 * </p>
 * <p>
 * Implementors are responsable to check if an operation is effectively required
 * and to defer the execution of the operation by returning the
 * {@link Operation} to execute.
 * </p>
 * <p>
 * Implementors are responsable to clone the received element and returning
 * operations that assume the cloned element as starting point.
 * </p>
 */
public interface IMFPostUpdateStrategy<T extends IMFElement> {

    /**
     * Return a valid list of operations for the cloned element. Implementors are
     * responsable to clone the received element and returning operations for the
     * cloned element.
     * 
     * @param element
     *            the element to clone and fix
     * @param postUpdater
     * @return a valid list of operations for this cloned element.
     */
    RedoUndoOperations getOperations(T element, MFPostUpdater postUpdater);
}
