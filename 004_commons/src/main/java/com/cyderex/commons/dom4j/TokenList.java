/*
 * Contract for an ordered list of string tokens with index lookup, membership tests, and add,
 * remove and toggle operations that return boolean results.
 */
package com.cyderex.commons.dom4j;

import java.util.Iterator;

@SuppressWarnings("javadoc")
public interface TokenList extends Iterable<String> {

  int size();

  boolean isEmpty();

  boolean contains(String token);

  String get(int index);

  @Override
  Iterator<String> iterator();

  boolean add(String token);

  boolean remove(String token);

  boolean toggle(String token);

  @Override
  String toString();
}
