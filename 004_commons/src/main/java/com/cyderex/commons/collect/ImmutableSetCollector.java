/*
 * Accumulates elements in a Guava ImmutableSet builder and produces the collected set on request,
 * keeping the first occurrence of duplicates in insertion order.
 */
package com.cyderex.commons.collect;

import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

import javax.annotation.Nullable;

public final class ImmutableSetCollector<E> implements Collector<E> {

  private final ImmutableSet.Builder<E> builder = ImmutableSet.builder();

  public static <E> ImmutableSetCollector<E> create() {
    return new ImmutableSetCollector<E>();
  }

  private ImmutableSetCollector() {
  }

  @Override
  public void add(@Nullable E element) {
    builder.add(element);
  }

  @Override
  public void addAll(Iterable<? extends E> elements) {
    builder.addAll(elements);
  }

  @Override
  public void addAll(Iterator<? extends E> elements) {
    builder.addAll(elements);
  }

  public ImmutableSet<E> build() {
    // Each call to build returns a set of everything added so far; the builder stays usable, so
    // later adds appear in later builds.
    return builder.build();
  }
}
