package com.cyderex.generator.expand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Base class for the additional methods supported by the concrete nodes of the
 * document.
 * 
 *
 */
abstract class CommonElement extends ConcreteElement implements RealElement {
  
  /**
   * An empty context array used for most nodes.
   */
  protected static final ContextStep[] EMPTY_CONTEXT_ARRAY = new ContextStep[] {};


  private static final long serialVersionUID = -6373919841999433828L;
  /**
   * Cached on the first lookup after expansion. It holds this when there is no pointed ancestor,
   * which getPointedAncestor() reports as null. It is not reset when pointers are later added or
   * cleared.
   */
  private CommonElement pointedAncestor = null;
  /**
   * Null means nothing points here. The list is created by the first added pointer and set back to
   * null by clearIncomingPointers().
   */
  private List<PointerElement> incomingPointers = null;

  protected CommonElement(QName qname) {
    super(qname);
  }

  @Override
  public void setParent(Element parent) {
    // Keeps the cast in getParent() valid. setDocument() guards the cast in getDocument() the same
    // way.
    if (parent != null && !(parent instanceof CommonElement)) {
      throw new IllegalArgumentException("Real elements may only have real elements as parent");
    }
    super.setParent(parent);
  }

  @Override
  public CommonElement getParent() {
    return (CommonElement) super.getParent();
  }

  @Override
  public void setDocument(Document document) {
    if (document != null && !(document instanceof ExpandedDocument)) {
      throw new IllegalArgumentException("Real elements may only belong to expanded documents");
    }
    super.setDocument(document);
  }

  @Override
  public ExpandedDocument getDocument() {
    return (ExpandedDocument) super.getDocument();
  }

  @Override
  public ExpandDocumentFactory getDocumentFactory() {
    // Valid only while the element is attached to a document, because getDocument() is
    // dereferenced.
    return getDocument().getDocumentFactory();
  }

  public ContextStep getLocalContext() {
    return null;
  }

  public Context getContext() {
    // used by elements if not specified
    return getDocument().getContextProvider().provideEmpty();
  }

  public ExpandElement getContextRoot() {
    return null;
  }

  public boolean isVirtual() {
    return false;
  }

  public Pointer getParentPointer() {
    return null;
  }
  public List<? extends Pointer> getChildPointers() {
    return null;
  }
    /**
     * Null pointers are ignored, but the same pointer can be added more than once.
     */
    void addIncomingPointer(PointerElement pointer) {
    if (pointer == null) {
      // don't allow null pointers to be added
      return;
    }
    if (incomingPointers == null) {
      incomingPointers = new ArrayList<PointerElement>();
    }
    incomingPointers.add(pointer);
  }
  void clearIncomingPointers() {
    incomingPointers = null;
  }
  public List<PointerElement> getIncomingPointers() {
    if (incomingPointers != null) {
      return Collections.unmodifiableList(incomingPointers);
    } else {
      return Collections.emptyList();
    }
  }

  public CommonElement getPointedAncestor() {
    // Before expansion this always returns null and caches nothing.
    if (!getDocument().isExpanded()) {
      // if the tree is not expanded, no pointed ancestor
      // relation must be performed
      return null;
    }
    if (pointedAncestor == null) {
      CommonElement el;
      // Walks up to the nearest ancestor that has incoming pointers.
      for (el = getParent(); el != null && el.incomingPointers == null; el = el.getParent()) {
        // empty
      }
      pointedAncestor = (el != null ? el : this);
    }
    return (pointedAncestor == this ? null : pointedAncestor);
  }

  public CommonElement getPointedAncestorOrSelf() {
    if (!getDocument().isExpanded()) {
      // if the tree is not expanded, no pointed ancestor
      // relation must be performed
      return null;
    }
    if (incomingPointers != null) {
      return this;
    } else {
      return getPointedAncestor();
    }
  }

  /**
   * For each incoming pointer, every possible context of the pointer's parent is extended with the
   * pointer's steps, or the steps are used alone when the parent has none. The parent's own
   * contexts are added too. This assumes an element with incoming pointers has a parent.
   */
  public Set<Context> getPossibleContexts() {
    if (incomingPointers != null) {
      // element has incoming pointers, so it inherits them as possible context
      Set<Context> result = new HashSet<Context>();
      for (PointerElement ptr : incomingPointers) {
        Set<Context> incomingPossible = ((CommonElement) ptr.getParent()).getPossibleContexts();
        if (!incomingPossible.isEmpty()) {
          for (Context context : incomingPossible) {
            result.add(context.concat(ptr.getContextSteps()));
          }
        } else {
          result.add(ptr.getContextSteps());
        }
      }
      result.addAll(getParent().getPossibleContexts());
      return result;
    }
    CommonElement pointedParent = getPointedAncestor();
    if (pointedParent != null) {
      return pointedParent.getPossibleContexts();
    }
    return Collections.emptySet();
  }

  /**
   * Drops every context that is a proper suffix of another. From {[b], [a,b]} only [a,b] is kept.
   * The cost is quadratic in the number of contexts.
   */
  public Set<Context> getAbsoluteContexts() {
    Set<Context> contexts = getPossibleContexts();
    Set<Context> result = new HashSet<Context>();
    for (Iterator iterator = contexts.iterator(); iterator.hasNext();) {
      Context c1 = (Context) iterator.next();
      Iterator<Context> i = contexts.iterator();
      boolean superContextFound = false;
      while (!superContextFound && i.hasNext()) {
        Context c2 = i.next();
        superContextFound = !c2.equals(c1) && c2.endsWith(c1);
      }
      if (!superContextFound) {
        // context c1 does not contain a longer and therefore super context
        // in the complete set
        result.add(c1);
      }
    }
    return result;
  }

  /**
   * Override of the parent class that calls super implementation using the
   * standard dom4j clone() and then ensures that the {@link #incomingPointers}
   * list has still the same content. Also, we assume that the
   * {@link #pointedAncestor} won't change, so we can do without resetting it.
   * 
   * @return a copy of this element (without parent and document) as described
   *         in {@link AbstractElement#clone()} with this extension.
   */
  @Override
  public CommonElement clone() {
    // Copies the pointer list so the clone and the original do not share it.
    CommonElement clone = (CommonElement) super.clone();
    if (incomingPointers != null) {
      clone.incomingPointers = new ArrayList<PointerElement>(incomingPointers);
    }
    return clone;
  }

  public ProxyElement virtualize(Context context) {
    return getDocument().getProxyRetriever().retrieveElement(this, context);
  }


}
