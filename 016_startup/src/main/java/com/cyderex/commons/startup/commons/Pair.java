/*
 * A mutable pair whose public fields can be reassigned at any time, while equals and hashCode read
 * the current values with null-safe comparison. A Pair used as a map key or set element must
 * therefore not be changed while it is stored.
 */
package com.cyderex.commons.startup.commons;

import org.apache.commons.lang.ObjectUtils;

/**
 * Modifiable pair of two values; {@link UnmodifiablePair} is its fixed twin. Equality and hash
 * follow the current values.
 */
public class Pair<A, B> {

  public A first;
  public B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Pair<A, B> of(A first, B second) {
    return new Pair<A, B>(first, second);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Pair))
      return false;
    Pair<?, ?> other = (Pair<?, ?>) obj;
    return ObjectUtils.equals(first, other.first) && ObjectUtils.equals(second, other.second);
  }

  @Override
  public int hashCode() {
    // A null value hashes as 0, so Pair.of(null, null) hashes to 0, and a pair with hashes 1 and 2
    // gives 1 * 31 + 2 = 33.
    return ObjectUtils.hashCode(first) * 31 + ObjectUtils.hashCode(second);
  }

  @Override
  public String toString() {
    return new StringBuilder("( ").append(first).append(", ").append(second).append(" )").toString();
  }
}
