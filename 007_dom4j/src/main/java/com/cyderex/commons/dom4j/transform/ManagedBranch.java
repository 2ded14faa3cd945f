/*
 * Wraps a dom4j Branch so that reads pass through to it and node results come back through wrap,
 * while structural changes go through the ChangeManager or are refused. New elements come from the
 * manager's createElement. The add and remove methods make the change on the wrapped branch
 * themselves, then report the moved node and its previous parent through recordChangedParent. Node
 * arguments pass through unwrap before they reach the underlying branch. Replacing or clearing
 * content and removing processing instructions throw UnsupportedOperationException. Subclasses
 * supply the concrete Branch type.
 */
package com.cyderex.commons.dom4j.transform;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Branch;
import org.dom4j.Comment;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;

/**
 * A {@link Branch} that intercepts all updates and replays them through a
 * {@link ChangeManager}.
 */
abstract class ManagedBranch<T extends Branch> extends
        ManagedNode<T>
        implements Branch {
    /**
     * Initializes the managed branch with the given branch and change manager.
     */
    protected ManagedBranch(T branch, ChangeManager manager) {
        super(branch, manager);
    }

    @Override
    public Node node(int index) throws IndexOutOfBoundsException {
        // The child is read from the wrapped branch and passed through wrap before it is returned.
        return wrap(node().node(index));
    }

    @Override
    public int indexOf(Node node) {
        // The argument is unwrapped first, so the lookup runs against the wrapped branch's own
        // child list.
        return node().indexOf(unwrap(node, Node.class));
    }

    @Override
    public int nodeCount() {
        return node().nodeCount();
    }

    @Override
    public Element elementByID(String elementID) {
        return wrap(node().elementByID(elementID));
    }

    @Override
    public List content() {
        // The returned list goes through wrap, like single-node results.
        return wrap(node().content());
    }

    @Override
    public Iterator nodeIterator() {
        return wrap(node().nodeIterator());
    }

    @Override
    public void setContent(List content) {
        // Bulk content changes are refused, so children can change only through add, remove and
        // addElement, which the manager handles.
        throw new UnsupportedOperationException();
    }

    @Override
    public void appendContent(Branch branch) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearContent() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List processingInstructions() {
        return wrap(node().processingInstructions());
    }

    @Override
    public List processingInstructions(String target) {
        return wrap(node().processingInstructions(target));
    }

    @Override
    public ProcessingInstruction processingInstruction(String target) {
        return wrap(node().processingInstruction(target));
    }

    @Override
    public void setProcessingInstructions(List listOfPIs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Element addElement(String name) {
        // The manager creates the element under the wrapped branch; the result is wrapped before
        // it is returned.
        return wrap(manager().createElement(node(), createQName(name)));
    }

    @Override
    public Element addElement(QName qname) {
        return wrap(manager().createElement(node(), qname));
    }

    @Override
    public Element addElement(final String qualifiedName, final String namespaceURI) {
        final QName qname = createQName(qualifiedName, namespaceURI);
        return wrap(manager().createElement(node(), qname));
    }

    @Override
    public boolean removeProcessingInstruction(String target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(Node node) {
        node = unwrap(node, Node.class);
        // The parent is read before the add because the add may change it; it is reported
        // afterwards, so if node().add throws, nothing is recorded.
        Element oldParent = node.getParent();
        node().add(node);
        manager().recordChangedParent(node, oldParent);
    }

    @Override
    public void add(Comment comment) {
        comment = unwrap(comment, Comment.class);
        Element oldParent = comment.getParent();
        node().add(comment);
        manager().recordChangedParent(comment, oldParent);
    }

    @Override
    public void add(Element element) {
        element = unwrap(element, Element.class);
        Element oldParent = element.getParent();
        node().add(element);
        manager().recordChangedParent(element, oldParent);
    }

    @Override
    public void add(ProcessingInstruction pi) {
        pi = unwrap(pi, ProcessingInstruction.class);
        Element oldParent = pi.getParent();
        node().add(pi);
        manager().recordChangedParent(pi, oldParent);
    }

    @Override
    public boolean remove(Node node) {
        node = unwrap(node, Node.class);
        Element oldParent = node.getParent();
        // A change is recorded only when the underlying remove reports one; a node that was not a
        // child returns false and leaves the manager untouched.
        boolean changed = node().remove(node);
        if (changed) {
            manager().recordChangedParent(node, oldParent);
        }
        return changed;
    }

    @Override
    public boolean remove(Comment comment) {
        comment = unwrap(comment, Comment.class);
        Element oldParent = comment.getParent();
        boolean changed = node().remove(comment);
        if (changed) {
            manager().recordChangedParent(comment, oldParent);
        }
        return changed;
    }

    @Override
    public boolean remove(Element element) {
        element = unwrap(element, Element.class);
        Element oldParent = element.getParent();
        boolean changed = node().remove(element);
        if (changed) {
            manager().recordChangedParent(element, oldParent);
        }
        return changed;
    }

    @Override
    public boolean remove(ProcessingInstruction pi) {
        pi = unwrap(pi, ProcessingInstruction.class);
        Element oldParent = pi.getParent();
        boolean changed = node().remove(pi);
        if (changed) {
            manager().recordChangedParent(pi, oldParent);
        }
        return changed;
    }

    @Override
    public void normalize() {
        // Delegates directly to the wrapped branch with no manager call.
        node().normalize();
    }
}
