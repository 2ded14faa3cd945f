package com.cyderex.generator.expand;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Superclass for the elements used in the expand API.
 * 
 *
 */
abstract class ConcreteElement extends StubElement {

  private static final long serialVersionUID = -4841377881111969796L;
  /**
   * One slot holds either the parent element or the owning document.
   */
  private Branch parentBranch = null;
  private QName qname = null;
  private List<Attribute> attributes = null;
  private List<Node> content = null;

  protected ConcreteElement(QName qname) {
    this.qname = qname;
  }

  /**
   * Rebuilds both lists through the provide hooks, copying their current contents, so a subclass
   * can switch list implementations. Empty or missing lists stay null and are created lazily
   * later.
   */
  protected final void resetLists() {
    List<Attribute> attributesShadow = attributes;
    attributes = null;
    if (attributesShadow != null && !attributesShadow.isEmpty()) {
      attributes = provideAttributeList(attributesShadow.size());
      attributes.addAll(attributesShadow);
    }
    List<Node> contentShadow = content;
    content = null;
    if (contentShadow != null && !contentShadow.isEmpty()) {
      content = provideContentList(contentShadow.size());
      content.addAll(contentShadow);
    }
  }

  @Override
  public void setParent(Element parent) {
    // in case of elements the parent parentBranch set to null is
    // identical to not having a parent at all.
    if (parentBranch instanceof Element || parent != null) {
      parentBranch = parent;
    }
  }

  // similar to setParent()
  @Override
  public void setDocument(Document document) {
    // in case of elements the parent parentBranch set to null is
    // identical to not having a parent at all.
    if (parentBranch instanceof Document || document != null) {
      parentBranch = document;
    }
  }

  @Override
  public void setQName(QName qname) {
    this.qname = qname;
  }

  @Override
  protected final Branch interceptParentBranch() {
    // The parent branch and the QName go through the provide hooks on every access, so subclasses
    // can substitute them without storing them.
    return provideParentBranch(parentBranch);
  }

  @Override
  protected final QName interceptQName() {
    return provideQName(qname);
  }

  @Override
  protected final List<Attribute> interceptAttributeList(int size) {
    // The size is only a capacity hint, used when the list is first created.
    if (attributes == null) {
      attributes = provideAttributeList(size);
    }
    return attributes;
  }

  @Override
  protected final List<Node> interceptContentList(int size) {
    if (content == null) {
      content = provideContentList(size);
    }
    return content;
  }

  protected Branch provideParentBranch(Branch originalParentBranch) {
    return originalParentBranch;
  }

  protected QName provideQName(QName originalQName) {
    return originalQName;
  }

  /**
   * A method that returns the list attribute list of this element using a
   * possibly lazy instantiation. The list will have the given size for backup
   * storage.
   * 
   * @param size
   *          a length hint.
   * @return a list that holds the attributes of this element.
   */
  protected List<Attribute> provideAttributeList(int size) {
    return new ArrayList<Attribute>(size);
  }

  /**
   * A method that returns the content list of the elements of this element
   * using a possibly lazy instantiation. The list will have the given size for
   * backup storage.
   * 
   * @param size
   *          a length hint.
   * @return a list that holds the children of this element.
   */
  protected List<Node> provideContentList(int size) {
    return new ArrayList<Node>(size);
  }

}
