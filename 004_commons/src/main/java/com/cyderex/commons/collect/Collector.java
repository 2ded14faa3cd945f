package com.cyderex.commons.collect;

import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * A {@code Collector} is a "reverse iterable", that is it accumulates objects
 * without trying to place a filter in front of where the objects will come from
 * and be processed.
 *
 * <p>
 * This is generally the opposite of an {@link Iterator} where you take object
 * in some container and peek at them to process.
 * {@code Collector} allows to gather objects while producing and let a
 * thread/process decide where and when these objects are processed.
 *
 * The purpose is not, of course, to implement an accumulating
 * {@link java.util.Collection} as the same can be obtained by collecting an
 * {@code Iterable} with prior knowledge of the target collection.
 *
 * <p>
 * It allows to "add" methods an allows the implementation to deal with
 * collecting objects: for example it could "hold" the objects and flush them
 * when the collection is terminated (for example after
 * {@link #addAll(Iterable)}) or "immediately" to a specific external
 * {@code Collector} type taken as a parameter.
 */
public interface Collector<E> {

  /**
   * Null elements are allowed by this contract; whether they are kept is up to the implementation.
   */
  void add(@Nullable E element);

  void addAll(Iterable<? extends E> elements);

  /**
   * The iterator is consumed by this call, so implementations cannot rely on reading it twice.
   */
  void addAll(Iterator<? extends E> elements);

}
