/*
 * Holds two values in final fields. Equality is null-safe and value-based, and the hash is
 * computed once in the constructor.
 */
package com.cyderex.commons.startup.commons;

import org.apache.commons.lang.ObjectUtils;

public final class UnmodifiablePair<A, B> {

  public final A first;
  public final B second;

  private final int hashCode;

  public UnmodifiablePair(A first, B second) {
    super();
    this.first = first;
    this.second = second;
    // XOR gives (a, b) and (b, a) the same hash and makes (x, x) hash to 0; equals still tells
    // those pairs apart. If a mutable element changes after construction, the stored hash no
    // longer matches.
    this.hashCode = ObjectUtils.hashCode(first) ^ ObjectUtils.hashCode(second);
  }

  public boolean equals(Object obj) {
    if (obj instanceof UnmodifiablePair) {
      UnmodifiablePair<?, ?> other = (UnmodifiablePair) obj;
      if (ObjectUtils.equals(this.first, other.first) && ObjectUtils.equals(this.second, other.second))
        return true;
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  @Override
  public String toString() {
    return new StringBuilder("( ").append(first).append(", ").append(second).append(" )").toString();
  }

}
