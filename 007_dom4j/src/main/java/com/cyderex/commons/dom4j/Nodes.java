package com.cyderex.commons.dom4j;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.Text;

/**
 * Provides static methods to deal with dom4j {@link Node}s in a homogeneous
 * fashion.
 */
public final class Nodes {

  private Nodes() {
  }

  /**
   * Return true when the node support the name property.
   */
  public static boolean hasQName(Node node) {
    int type = node.getNodeType();
    // Must stay in step with the cases handled by getQName and setQName. Other node types throw
    // there.
    if (type != Node.ELEMENT_NODE && type != Node.ATTRIBUTE_NODE
        && type != Node.PROCESSING_INSTRUCTION_NODE) {
      return false;
    }
    return true;
  }

  /**
   * Return the name property of the node.
   */
  public static QName getQName(Node node) {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        return ((Element) node).getQName();
      case Node.ATTRIBUTE_NODE:
        return ((Attribute) node).getQName();
      case Node.PROCESSING_INSTRUCTION_NODE:
        // A processing instruction target is a plain string, so a QName in no namespace is built
        // on each call.
        return new QName(((ProcessingInstruction) node).getTarget());
    }
    throw new IllegalArgumentException(
        String.format("Node does not have a name: %s", node));
  }

  /**
   * Set the name property of the provided node.
   */
  public static void setQName(Node node, QName qname) {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        ((Element) node).setQName(qname);
        return;
      case Node.ATTRIBUTE_NODE:
        ((Attribute) node).setName(qname.getName());
        ((Attribute) node).setNamespace(qname.getNamespace());
        return;
      case Node.PROCESSING_INSTRUCTION_NODE:
        // A processing instruction target cannot carry a namespace. Passing a prefixed name is
        // rejected rather than silently dropping the namespace.
        if (!Namespace.NO_NAMESPACE.equals(qname.getNamespace())) {
          throw new IllegalArgumentException(String.format(
              "Node does not support having a name with namespace: %s", node));
        }
        ((ProcessingInstruction) node).setTarget(qname.getName());
        return;
    }
    throw new IllegalArgumentException(
        String.format("Node does not have a name: %s", node));
  }

  /**
   * Return true when the node support the value property.
   */
  public static boolean hasValue(Node node) {
    int type = node.getNodeType();
    if (type != Node.ATTRIBUTE_NODE && type != Node.TEXT_NODE
        && type != Node.CDATA_SECTION_NODE
        && type != Node.PROCESSING_INSTRUCTION_NODE
        && type != Node.COMMENT_NODE) {
      return false;
    }
    return true;
  }

  /**
   * Return the value property of the node.
   */
  public static String getValue(Node node) {
    switch (node.getNodeType()) {
      case Node.ATTRIBUTE_NODE:
        // Null values come back as an empty string, so callers never receive null from getValue.
        return Strings.nullToEmpty(((Attribute) node).getValue());
      case Node.TEXT_NODE:
        return Strings.nullToEmpty(((Text) node).getText());
      case Node.CDATA_SECTION_NODE:
        return Strings.nullToEmpty(((CDATA) node).getText());
      case Node.PROCESSING_INSTRUCTION_NODE:
        return Strings.nullToEmpty(((ProcessingInstruction) node).getText());
      case Node.COMMENT_NODE:
        return Strings.nullToEmpty(((Comment) node).getText());
    }
    throw new IllegalArgumentException(
        String.format("Node does not have a value: %s", node));
  }

  /**
   * Set the value property of the provided node.
   */
  public static void setValue(Node node, String value) {
    // A null value is stored as an empty string, matching what getValue returns.
    value = Strings.nullToEmpty(value);
    switch (node.getNodeType()) {
      case Node.ATTRIBUTE_NODE:
        ((Attribute) node).setValue(value);
        return;
      case Node.TEXT_NODE:
        ((Text) node).setText(value);
        return;
      case Node.CDATA_SECTION_NODE:
        ((CDATA) node).setText(value);
        return;
      case Node.PROCESSING_INSTRUCTION_NODE:
        ((ProcessingInstruction) node).setText(value);
        return;
      case Node.COMMENT_NODE:
        ((Comment) node).setText(value);
        return;
    }
    throw new IllegalArgumentException(
        String.format("Node does not have a value: %s", node));
  }

  /**
   * Get the node's parent.
   * <p>
   * Returns the document as parent of the root element.
   * </p>
   */
  public static Node getParent(Node node) {
    // Document nodes are accepted explicitly, alongside any node that supports a parent.
    Preconditions.checkArgument(
        node.getNodeType() == Node.DOCUMENT_NODE || node.supportsParent(),
        "Node does not support the parent relationship: %s", node);
    Node parent = node.getParent();
    // A root element has no Element parent, so its document is reported instead. Any other node
    // without a parent still yields null.
    if (parent == null) {
      Document document = node.getDocument();
      if (document != null && document.getRootElement() == node) {
        parent = document;
      }
    }
    return parent;
  }

  /**
   * Set the node's parent.
   * <p>
   * Handles setting the document as parent of the root element.
   * </p>
   */
  public static void setParent(Node node, Node parent) {
    Preconditions.checkArgument(
        node.getNodeType() == Node.DOCUMENT_NODE || node.supportsParent(),
        "Node does not support the parent relationship: %s", node);
    Node oldParent = node.getParent();
    if (oldParent == null) {
      Document document = node.getDocument();
      if (document != null && document.getRootElement() == node) {
        // For the root element, the parent must be a Document, or the cast fails. Every other node
        // needs an Element parent.
        node.setDocument((Document) parent);
        return;
      }
    }
    // The cast fails if a non-root node is given a Document or other non-Element parent.
    node.setParent((Element) parent);
  }

  /**
   * Get an iterator over the node's children, also including element's
   * attributes. An empty iterator is provided if the node doesn't support
   * children.
   */
  public static Iterator<Node> childrenIterator(Node node) {
    Preconditions.checkNotNull(node);
    if (node instanceof Element) {
      final Element element = (Element) node;
      // Attributes are returned before content nodes.
      return Iterators.concat(element.attributeIterator(),
          element.nodeIterator());
    }
    // Checked after Element because an Element is also a Branch. Documents land here and return
    // content only, with no attributes.
    if (node instanceof Branch) {
      final Branch branch = (Branch) node;
      return branch.nodeIterator();
    }
    // Leaf nodes get an empty, unmodifiable iterator.
    return ImmutableSet.<Node> of().iterator();
  }

  /**
   * Get an iterable over the node's children, also including element's
   * attributes. An empty iterator is provided if the node doesn't support
   * children.
   */
  public static Iterable<Node> childrenIterable(final Node node) {
    Preconditions.checkNotNull(node);
    // Each iterator() call builds a fresh iterator, so the iterable can be traversed repeatedly
    // and reflects the current children.
    return new Iterable<Node>() {
      @Override
      public Iterator<Node> iterator() {
        return childrenIterator(node);
      }
    };
  }

}
