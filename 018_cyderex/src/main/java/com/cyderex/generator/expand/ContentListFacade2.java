package com.cyderex.generator.expand;

import java.util.List;

import org.dom4j.Node;
import org.dom4j.tree.AbstractBranch;
import org.dom4j.tree.ContentListFacade;

/**
 * A class that exposes the backing branch content in a list-like interface.
 * 
 * Because the implementation of the public part of this class is quite
 * complicated, we derive the implementation from the existing
 * {@link ContentListFacade} class and merely add an access to the backing
 * collection.
 * 
 *
 * @param <E>
 *          the implicit additional restriction of the nodes in this list.
 */
class ContentListFacade2<E extends Node> extends ContentListFacade {

  /**
   * Reads and writes go to the branch's own content list.
   */
  public ContentListFacade2(AbstractBranch branch, List<E> branchContent) {
    super(branch, branchContent);
  }

  /**
   * The cast is unchecked: the list holds whatever the branch contains, and a wrong type fails
   * only when an element is read as E.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected List<E> getBackingList() {
    return (List<E>) super.getBackingList();
  }

}
