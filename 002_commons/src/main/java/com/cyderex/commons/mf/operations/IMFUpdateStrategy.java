package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;

/**
 * A strategy used by the {@link MFUpdater} to just before and just after the
 * execution of some {@link MFOperations}.
 * <p>
 * The methods receive the element involved in the modification. In case of
 * {@link MFOperation} it is the owner {@link IMFElement}, while for other kind
 * of updates the subclasses determine how to determine the owner
 * {@link IMFElement}. For example {@link MFAttributeUpdater} provides the owner
 * of the modified {@link Attr}.
 * </p>
 * <p>
 * The method receives the current elements, without cloning them.
 * </p>
 * 
 * @see MFPostUpdater
 */
public interface IMFUpdateStrategy<T extends IMFElement> {

    /**
     * The method called just after an element has been added or moved.
     * <p>
     * If the element is not removed during the addition, it is guaranteed that
     * current operations are finished when this method is called. In case of
     * direct resource modification, it is free to
     * interact with other resources and code. In case of operations, it is
     * prohibided to change other resources through nested operations
     * </p>
     * 
     * @param elem
     *            a generic element
     * @param updater
     *            the updater responsable for correctness of this element. It must
     *            be used in case of nested added operations to be prepended to
     *            executable operations.
     * @param debugInfo
     *            the current position in the graph of nested updates. When the
     *            delegated updater throws an exception it must wrap it in a new
     *            {@link MFUpdate}.
     */
    void added(T elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo);

    /**
     * The method called before to delete an element.
     * <p>
     * If the element is not removed during the addition, it is guaranteed that
     * current operations are finished when this method is called. In case of
     * direct resource modification, it is free to
     * interact with other resources and code. In case of operations, it is
     * prohibided to change other resources through nested operations
     * </p>
     * 
     * @param elem
     *            the element about to be deleted
     * @param updater
     *            the updater responsable for correctness of this element. It must
     *            be used in case of nested added operations to be prepended to
     *            executable operations.
     * @param debugInfo
     *            the current position in the graph of nested updates. When the
     *            delegated updater throws an exception it must wrap it in a new
     *            {@link MFUpdate}.
     */
    void aboutToDelete(T elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo);

    /**
     * The method called just before to modify an attribute value.
     * <p>
     * If the element is not removed during the addition, it is guaranteed that
     * current operations are finished when this method is called. In case of
     * direct resource modification, it is free to
     * interact with other resources and code. In case of operations, it is
     * prohibided to change other resources through nested operations
     * </p>
     * 
     * @param elem
     *            the element about to change an attribute
     * @param name
     *            the name of the changed attribute
     * @param value
     *            the new value of the attribute
     * @param updater
     *            the updater responsable for correctness of this element. It must
     *            be used in case of nested added operations to be prepended to
     *            executable operations.
     * @param debugInfo
     *            the current position in the graph of nested updates. When the
     *            delegated updater throws an exception it must wrap it in a new
     *            {@link MFUpdate}.
     */
    void aboutToSetAttribute(T elem, String name, String value, MFUpdater updater,
            MFUpdater.MFUpdaterDebugInfo debugInfo);

    /**
     * An empty implementation of {@link IMFUpdateStrategy}.
     * <p>
     * Useful for example when testing a {@link MFUpdater} as a black box.
     * </p>
     */
    abstract class Stub<T extends IMFElement> implements IMFUpdateStrategy<T> {

        /**
         * Does nothing, so a deletion never prepends nested operations to the updater and never
         * throws, leaving nothing to wrap in an MFUpdate; subclasses override only the callbacks
         * they need.
         */
        @Override
        public void aboutToDelete(T element, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {

        }

        /**
         * Does nothing: the attribute change proceeds with the given name and value, null ones
         * included, and no nested operation is added.
         */
        @Override
        public void aboutToSetAttribute(T element, String name, String value,
                MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {

        }

        /**
         * Does nothing after an addition or move. The class is abstract even though every method
         * has a body, so it is only usable through a subclass, such as an anonymous one in a
         * black-box test.
         */
        @Override
        public void added(T element, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {

        }
    }

}
