package com.cyderex.commons.mf.ui.validation;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A Validator which enumerates elements by walking a tree of nested
 * elements, depth first.
 * 
 * 
 */
public abstract class TreeBasedValidator<M, E> extends Validator<M, E> {
  /**
   * Protected constructor, uses a default fix factory.
   */
  protected TreeBasedValidator() {
    super();
  }

  /**
   * Constructor, uses a given fix factory
   * 
   * @param fixFactory
   *          the fix factory
   */
  protected TreeBasedValidator(IFixFactory fixFactory) {
    super(fixFactory);
  }

  @Override
  protected Iterable<E> enumerateElements(final M model) {
    // Each iteration builds a new iterator, so the tree is walked again and the root is located
    // afresh every time.
    return new Iterable<E>() {
      @Override
      public Iterator<E> iterator() {
        return createIterator(model);
      }
    };
  }

  private Iterator<E> createIterator(final M model) {
    // Filtering only hides excluded elements. Their children are still enumerated and may be
    // yielded.
    return Iterators.filter(new Itr(model), new Predicate<E>() {
      @Override
      public boolean apply(E element) {
        return isElementIncluded(element);
      }
    });
  }

  /**
   * Returns true if the given element is not discarded. An element is not
   * discarded if it is included in the scope of the model validation. The
   * default method always returns true.
   * 
   * @param element
   *          the element to be tested
   * @return <b>true</b> if the given element is not discarded
   */
  protected boolean isElementIncluded(E element) {
    return true;
  }

  /**
   * Locates the root element of the model.
   * 
   * @param model
   *          the model
   * @return the root element of the model
   */
  protected abstract E locateModelRootElement(M model);

  /**
   * Lists the children of the given element.
   * 
   * @param element
   *          an element
   * @return the children list of the given element
   */
  protected abstract List<E> enumerateElementChildren(E element);

  private final class Itr implements Iterator<E> {
    /**
     * The frontier is used as a stack whose top is index 0.
     */
    private List<E> frontier = Lists.newLinkedList();

    Itr(M model) {
      frontier.add(0, locateModelRootElement(model));
    }

    @Override
    public boolean hasNext() {
      return !frontier.isEmpty();
    }

    @Override
    public E next() {
      if (frontier.isEmpty())
        throw new NoSuchElementException();
      E nextStep = frontier.remove(0);
      List<E> children = enumerateElementChildren(nextStep);
      // Children are pushed in reverse so the first child is taken next, giving depth-first
      // pre-order. For root(A(C), B) the order is root, A, C, B.
      for (int i = children.size() - 1; i >= 0; --i)
        frontier.add(0, children.get(i));
      return nextStep;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
