/*
 * Selects elements relative to a starting element, using one of five traversal rules chosen by a
 * static factory method and held as an anonymous Strategy. Each addPredicate call ANDs another
 * filter into the matcher's composite predicate. Every select call hands the current composite to
 * the strategy, so filters added later also apply to later selections on the same instance. Guava
 * predicates are wrapped as commons-collections predicates for the child and descendant iterators.
 * allElements builds fresh self and descendants matchers on the document root and chains their
 * results.
 */
package com.cyderex.commons.dom;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * A node matcher represents an XPath-like rule to extract elements from the
 * hierarchy. The available matchers are:
 * <ul>
 * <li>xpath</li>
 * <li>self</li>
 * <li>descendants</li>
 * <li>children</li>
 * <li>allElements</li>
 * </ul>
 */
public final class NodeMatcher {

  /**
   * Produces the matches for one starting element, already filtered by the given predicate; each
   * implementation's toString names its rule.
   */
  private interface Strategy {

    @SuppressWarnings("rawtypes")
    Iterator<? extends Node> iterator(Element current,
        Predicate<Element> predicate);
  }

  public static NodeMatcher forXPath(String xpathExpr) {
    return forXPath(XPaths.getXPath(xpathExpr));
  }

  public static NodeMatcher forXPath(final XPath xpath) {
    return new NodeMatcher(new Strategy() {
      @SuppressWarnings({"unchecked"})
      public Iterator<? extends Node> iterator(Element elem,
          Predicate<Element> predicate) {
        // selectNodes can return attributes or text as well as elements, so the class filter runs
        // first and the predicate only ever sees Element instances.
        List<?> elems = xpath.selectNodes(elem);
        return Iterators.filter(
            Iterators.filter(elems.iterator(), Element.class), predicate);
      }

      @Override
      public String toString() {
        return new StringBuilder("xpath(").append(xpath.getText()).append(")")
            .toString();
      }
    });
  }

  public static NodeMatcher self() {
    return new NodeMatcher(new Strategy() {
      @SuppressWarnings({"unchecked"})
      public Iterator<Element> iterator(Element elem,
          Predicate<Element> predicate) {
        // Yields the starting element at most once; the iterator is empty when the predicate
        // rejects it.
        return Iterators.filter(Iterators.singletonIterator(elem), predicate);
      }

      @Override
      public String toString() {
        return "self";
      }
    });
  }

  public static NodeMatcher descendants() {
    return new NodeMatcher(new Strategy() {
      public Iterator<Element> iterator(Element elem,
          Predicate<Element> predicate) {
        // The iterator takes a commons-collections predicate, so the composite Guava predicate is
        // adapted first.
        return new ElementDescendantsIterator(elem, asCollectionsPredicate(predicate));
      }

      @Override
      public String toString() {
        return "descendants";
      }
    });
  }

  public static NodeMatcher children() {
    return new NodeMatcher(new Strategy() {
      public Iterator<Element> iterator(Element elem,
          Predicate<Element> predicate) {
        return new ElementChildrenIterator(elem, asCollectionsPredicate(predicate));
      }

      @Override
      public String toString() {
        return "children";
      }
    });
  }

  public static NodeMatcher allElements() {
    return new NodeMatcher(new Strategy() {
      @SuppressWarnings({ "rawtypes", "unchecked" })
      public Iterator<Node> iterator(Element elem,
          Predicate<Element> predicate) {
        // The starting element's position is ignored; the search always starts at the document
        // root. The root comes first, then its descendants, and the same predicate filters both.
        // An element with no document gives an empty iterator.
        Document doc = elem.getDocument();
        if (doc != null) {
          Iterator<? extends Node> rootIterator = NodeMatcher.self()
              .addPredicate(predicate).select(doc.getRootElement());
          Iterator<? extends Node> descendantsIterator = NodeMatcher
              .descendants().addPredicate(predicate)
              .select(doc.getRootElement());
          return Iterators.concat(rootIterator, descendantsIterator);
        }
        return ImmutableSet.<Node> of().iterator();
      }

      @Override
      public String toString() {
        return "allElements";
      }
    });
  }

  /**
   * Starts as alwaysTrue, so a matcher with no added filters accepts every element the strategy
   * yields.
   */
  private Predicate<Element> compositePredicate = Predicates.alwaysTrue();

  private final Strategy strategy;

  private NodeMatcher(Strategy strategy) {
    this.strategy = strategy;
  }

  @SuppressWarnings("unchecked")
  public final NodeMatcher addPredicate(Predicate<Element> predicate) {
    // For example, after adding p1 and then p2 the composite is alwaysTrue AND p1 AND p2.
    // Returning this allows chained calls.
    compositePredicate = Predicates.and(compositePredicate, predicate);
    return this;
  }

  /**
   * Adds a predicate of the commons-collections kind, as {@link ElementPredicates} builds them.
   */
  public final NodeMatcher addPredicate(final org.apache.commons.collections.Predicate predicate) {
    return addPredicate(new Predicate<Element>() {
      public boolean apply(Element elem) {
        return predicate.evaluate(elem);
      }
    });
  }

  /**
   * The element iterators of this package test commons-collections predicates.
   */
  private static org.apache.commons.collections.Predicate asCollectionsPredicate(
      final Predicate<Element> predicate) {
    return new org.apache.commons.collections.Predicate() {
      public boolean evaluate(Object elem) {
        // The cast assumes the iterators only pass Element objects to the predicate.
        return predicate.apply((Element) elem);
      }
    };
  }

  public final Iterator<? extends Node> select(Element elem) {
    // A null start element fails here with a NullPointerException before any strategy runs.
    checkNotNull(elem);
    return strategy.iterator(elem, compositePredicate);
  }

  @SuppressWarnings("unchecked")
  public final Node selectFirst(Element elem) {
    Iterator<? extends Node> iterator = select(elem);
    // Returns null when nothing matches. Only the first match is taken from the iterator.
    return iterator.hasNext() ? iterator.next() : null;
  }

  public static Object checkNotNull(Object reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
