package com.cyderex.commons.base.collect;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Some utility operations on {@link Collection}.
 */
public final class Collections3 {

    private Collections3() {
        // utility class
    }

    /**
     * Return the list of elements of the collection sorted by the comparator,
     * or by the elements natural order if the comparator is null.<br>
     * Null collections return an empty collection.
     * 
     * @param collection
     *            the collection to sort.
     * @param comparator
     *            the comparator involved in element sorting.
     * @return a new collection that includes all the elements of the input
     *         collection and that are sorted according to the comparator.
     */
    public static <T> List<T> getSorted(@Nullable Collection<T> collection,
            @Nullable Comparator<? super T> comparator) {
        if (collection == null) {
            // A fresh, mutable empty list each time, never a shared constant.
            return Lists.newArrayList();
        }
        // Sorting a copy leaves the caller's collection untouched; the result is a mutable
        // ArrayList.
        List<T> list = Lists.newArrayList(collection);
        // A null comparator means natural ordering, so elements must then be mutually Comparable
        // or ClassCastException is thrown; equal elements keep their order.
        Collections.sort(list, comparator);
        return list;
    }

    /**
     * Return the list of elements of the collection sorted according to natural
     * order.<br>
     * Null collections return an empty collection.
     * 
     * @param collection
     *            the collection to sort.
     * @return a new collection that includes all the elements of the input
     *         collection and that are sorted according to natural order.
     */
    public static <T> List<T> getSorted(@Nullable Collection<T> collection) {
        return getSorted(collection, null);
    }
}
