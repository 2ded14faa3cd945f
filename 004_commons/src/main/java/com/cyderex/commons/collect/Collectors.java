/*
 * Static factories that wrap Collector instances. fork returns one collector that passes every
 * call on to each given collector in argument order. transform returns a collector that applies a
 * Guava Function to each element before handing it to a backing collector. Both wrappers hold no
 * elements of their own; they only forward calls.
 */
package com.cyderex.commons.collect;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public final class Collectors {

  private Collectors() {
  }

  // Fork

  public static <E> Collector<E> fork(Collector<E> first) {
    return forkConstruct(first);
  }

  public static <E> Collector<E> fork(Collector<E> first, Collector<E> second) {
    return forkConstruct(first, second);
  }

  @SuppressWarnings("unchecked")
  public static <E> Collector<E> fork(Collector<E> first, Collector<E> second, Collector<E>... others) {
    // The two fixed collectors fill slots 0 and 1 and the varargs follow, so three extra
    // collectors give an array of length five.
    Collector<E>[] arr = new Collector[others.length + 2];
    arr[0] = first;
    arr[1] = second;
    System.arraycopy(others, 0, arr, 2, others.length);
    return forkConstruct(arr);
  }

  private static <E> Collector<E> forkConstruct(Collector<E>... collectors) {
    // The public overloads always pass at least one collector, so this assert and the constructor
    // check below agree.
    assert collectors.length > 0;
    // Arrays.asList returns a fixed-size list backed by this array, so the collector list can
    // never grow or shrink after construction.
    return new ReplicatedCollector<E>(Arrays.asList(collectors));
  }

  private static final class ReplicatedCollector<E> implements Collector<E> {

    private final List<Collector<E>> collectors;

    ReplicatedCollector(List<Collector<E>> collectors) {
      Preconditions.checkNotNull(collectors);
      Preconditions.checkArgument(!collectors.isEmpty(), "No collectors provided");
      this.collectors = collectors;
    }

    @Override
    public void add(E element) {
      // Collectors are called in list order; if one throws, the collectors after it do not receive
      // the element.
      for (Collector<E> coll : collectors) {
        coll.add(element);
      }
    }

    @Override
    public void addAll(Iterable<? extends E> elements) {
      // The same Iterable goes to every collector, so each one iterates it separately.
      for (Collector<E> coll : collectors) {
        coll.addAll(elements);
      }
    }

    @Override
    public void addAll(Iterator<? extends E> elements) {
      // an iterator can be consumed only once, so every collector gets its own
      List<E> copy = Lists.newArrayList(elements);
      // The source iterator is fully drained into the copy before any collector is called, and
      // each collector then gets its own fresh iterator over the same copied elements.
      for (Collector<E> coll : collectors) {
        coll.addAll(copy.iterator());
      }
    }
  }

  // Transform

  public static <F, T> Collector<F> transform(Function<? super F, ? extends T> function, Collector<T> toCollector) {
    return new TransformedCollector<F, T>(toCollector, function);
  }

  private static final class TransformedCollector<F, T> implements Collector<F> {

    private final Collector<T> backingCollector;
    private final Function<? super F, ? extends T> function;

    TransformedCollector(Collector<T> backingCollector, Function<? super F, ? extends T> function) {
      this.backingCollector = Preconditions.checkNotNull(backingCollector);
      this.function = Preconditions.checkNotNull(function);
    }

    @Override
    public void add(@Nullable F element) {
      // The element, null included, goes straight to the function, and only the function's result
      // reaches the backing collector.
      backingCollector.add(function.apply(element));
    }

    @Override
    public void addAll(Iterable<? extends F> elements) {
      // Iterables.transform is a lazy view, so the function runs each time the backing collector
      // iterates, not once per element up front.
      backingCollector.addAll(Iterables.transform(elements, function));
    }

    @Override
    public void addAll(Iterator<? extends F> elements) {
      // The transformed iterator is also lazy: each element is converted when the backing
      // collector calls next.
      backingCollector.addAll(Iterators.transform(elements, function));
    }
  }

}
