package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Nodes;

import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.Text;

/**
 * Class used to maintain given document's transformation state.
 */
final class ChangeManager {
    /**
     * Placeholder value given to new nodes until their initial value is computed after attachment.
     */
    private static final String DEFAULT_NODE_VALUE = "";

    private final Document document;
    private final TransformState state;
    /**
     * Keyed by instance, so distinct nodes with equal content get separate shadows.
     */
    private final Map<Node, ShadowNode<?>> shadows = Maps.newIdentityHashMap();

    /** Creates a change tracker for given document and state. */
    ChangeManager(Document document, TransformState state) {
        this.document = Preconditions.checkNotNull(document);
        this.state = Preconditions.checkNotNull(state);
    }

    /** Creates an element registered with the context under given parent. */
    Element createElement(Branch parent, QName qname) {
        Preconditions.checkNotNull(parent);
        Preconditions.checkNotNull(qname);

        Element element = getDocumentFactory().createElement(qname);

        // The node is attached before processing so the state sees it with its parent. On failure
        // it is removed again; the other create methods follow the same order.
        parent.add(element);
        try {
            processCreatedNode(element, null);
        } catch (Throwable e) {
            parent.remove(element);
            Throwables.propagate(e);
        }

        return element;
    }

    /** Creates an attribute registered with the context and under given parent. */
    Attribute createAttribute(Element parent, QName qname,
            String proposedValue) {
        Preconditions.checkNotNull(parent);
        Preconditions.checkNotNull(qname);

        // The parent is passed as owner here and the attribute is also added to it below.
        Attribute attribute = getDocumentFactory().createAttribute(parent,
                qname, DEFAULT_NODE_VALUE);
        // The empty value is temporary and is processed below

        parent.add(attribute);
        try {
            processCreatedNode(attribute, proposedValue);
        } catch (Throwable e) {
            parent.remove(attribute);
            Throwables.propagate(e);
        }

        return attribute;
    }

    /** Creates a text node registered with the context under given parent. */
    Text createText(Element parent, String proposedText) {
        Preconditions.checkNotNull(parent);

        Text text = getDocumentFactory().createText(DEFAULT_NODE_VALUE);
        // The empty value is temporary and is processed below

        parent.add(text);
        try {
            processCreatedNode(text, proposedText);
        } catch (Throwable e) {
            parent.remove(text);
            Throwables.propagate(e);
        }

        return text;
    }

    /** Creates a CDATA node registered with the context under given parent. */
    CDATA createCDATA(Element parent, String proposedText) {
        Preconditions.checkNotNull(parent);

        CDATA cdata = getDocumentFactory().createCDATA(DEFAULT_NODE_VALUE);
        // The empty value is temporary and is processed below

        parent.add(cdata);
        try {
            processCreatedNode(cdata, proposedText);
        } catch (Throwable e) {
            parent.remove(cdata);
            Throwables.propagate(e);
        }

        return cdata;
    }

    /** Creates an entity node under given parent. */
    Entity createEntity(Element parent, String name) {
        Preconditions.checkNotNull(parent);
        Preconditions.checkNotNull(name);

        Entity entity = getDocumentFactory().createEntity(name,
                DEFAULT_NODE_VALUE);

        parent.add(entity);
        try {
            processCreatedNode(entity, null);
        } catch (Throwable e) {
            parent.remove(entity);
            Throwables.propagate(e);
        }

        return entity;
    }

    /** Creates a processing instruction registered with the context. */
    ProcessingInstruction createProcessingInstruction(Branch parent,
            String target, String proposedData) {
        Preconditions.checkNotNull(parent);
        Preconditions.checkNotNull(target);

        ProcessingInstruction procInst = getDocumentFactory()
                .createProcessingInstruction(target, DEFAULT_NODE_VALUE);
        // The empty value is temporary and is processed below

        parent.add(procInst);
        try {
            processCreatedNode(procInst, proposedData);
        } catch (Throwable e) {
            parent.remove(procInst);
            Throwables.propagate(e);
        }

        return procInst;
    }

    /** Creates a comment registered with the context under given parent. */
    Comment createComment(Branch parent, String proposedText) {
        Preconditions.checkNotNull(parent);

        Comment comment = getDocumentFactory().createComment(DEFAULT_NODE_VALUE);
        // The empty value is temporary and is processed below

        parent.add(comment);
        try {
            processCreatedNode(comment, proposedText);
        } catch (Throwable e) {
            parent.remove(comment);
            Throwables.propagate(e);
        }

        return comment;
    }

    /**
     * Adds a node onto the agenda as a newly created node and sets up its
     * default attributes.
     */
    private void processCreatedNode(Node node, String proposedValue) {
        assert node != null;

        ShadowNode<?> shadow = getShadowNode(node);
        // A node whose identity does not depend on its parent gets a null original parent, marking
        // it as new rather than moved.
        if (!state.isIdentitySharedWithParent(shadow, document)) {
            // For single-parent node the original parent is set to null.
            shadow.setOriginalParent(null);
        }
        // Nodes without a value get no initial value, and no change event is raised for them.
        if (Nodes.hasValue(shadow)) {
            // Compute the initial value for the node.
            String newValue = state.computeInitialValue(shadow, document,
                    proposedValue);
            Nodes.setValue(shadow, newValue);
            state.raiseDocumentChanged(document);
        }
    }

    /**
     * Tells whether the given node or its ancestor has one single parent
     * allowing structural modifications (e.g. detachment or move).
     */
    boolean isNodeParentChangeable(Node node) {
        Preconditions.checkNotNull(node);

        return !state.isIdentitySharedWithParent(node, document);
    }

    /** Records the change of parent for the given node. */
    void recordChangedParent(Node node, Element oldParent) {
        Preconditions.checkNotNull(node);

        ShadowNode<?> shadow = getShadowNode(node);
        // The first move records where the node came from and later moves keep that value. A move
        // back to the parent the shadow reports is accepted as no change.
        if (!shadow.hasChangedParent()) {
            // Mark the original parent in order to verify node identity
            // after all transformations to the node and its ancestors.
            shadow.setOriginalParent(oldParent);
        } else if (Nodes.getParent(shadow) == Nodes.getParent(node)) {
            // Node changed but got back to the original parent. Consider
            // it unchanged
            shadow.acceptChangedParent();
        }

        // The event is raised before the identity check, so listeners are notified even when the
        // move is then refused.
        state.raiseDocumentChanged(document);

        // If the node or any of its ancestors has identity that depends on its
        // parent chain, this operation should have never been called. Throw an
        // exception.
        if (state.isIdentitySharedWithParent(shadow, document)) {
            throw new UnsupportedOperationException(String.format(
                    "Node cannot be detached or moved to another parent: %s",
                    node));
        }
    }

    /** Records name updates for the given node. */
    void updateNodeName(Node node, QName newName) {
        Preconditions.checkNotNull(node);
        Preconditions.checkNotNull(newName);

        ShadowNode<?> shadow = getShadowNode(node);

        // Nodes without a qualified name are ignored silently.
        if (Nodes.hasQName(shadow)) {
            Nodes.setQName(shadow, newName);
            state.raiseDocumentChanged(document);
        }
    }

    /** Records explicit node value updates by the model. */
    void updateNodeValue(Node node, String proposedNewValue) {
        Preconditions.checkNotNull(node);
        Preconditions.checkNotNull(proposedNewValue);

        ShadowNode<?> shadow = getShadowNode(node);
        // A null value is refused above; nodes without a value are ignored silently.
        if (Nodes.hasValue(shadow)) {
            // Set the textual value for the node
            Nodes.setValue(shadow, proposedNewValue);
            state.raiseDocumentChanged(document);
        }
    }

    /**
     * Creates a cloned element subtree and registers on the agenda.
     * Post-cloning refactoring rules are executed.
     */
    Element createElementClone(Branch parent, Element original,
            NodeChanger changer) {
        ChangeMaker maker = new ChangeMaker(state, document, changer);
        // cloneNode has already attached the clone to the parent. If the tree processing below
        // fails, the clone is removed again.
        Element cloned = maker.cloneNode(parent, original);

        try {
            processAutoCreatedNodeTree(cloned);
        } catch (Throwable e) {
            parent.remove(cloned);
            Throwables.propagate(e);
        }

        return cloned;
    }

    /**
     * Adds an auto-created node along with its subtree onto the agenda.
     */
    private void processAutoCreatedNodeTree(Node node) {
        assert node != null;

        // Auto-created nodes are forced to comply with the default constraints
        // given by their type

        ShadowNode<?> shadow = getShadowNode(node);
        if (!state.isIdentitySharedWithParent(shadow, document)) {
            // For single-parent node the original parent is set to null.
            shadow.setOriginalParent(null);
        }
        // The original value is reset to empty so the whole current value counts as new. Only
        // attributes and character data support this; any other node that has a value throws.
        if (Nodes.hasValue(shadow)) {
            // As original value of an auto-created node is discarded and is
            // publicized as initial value
            if (shadow instanceof ShadowAttribute) {
                ShadowAttribute shadowAttribute = (ShadowAttribute) shadow;
                shadowAttribute.setOriginalValue(DEFAULT_NODE_VALUE);
            } else if (shadow instanceof ShadowCharacterData) {
                ShadowCharacterData shadowCharacterData = (ShadowCharacterData) shadow;
                shadowCharacterData.setOriginalText(DEFAULT_NODE_VALUE);
            } else {
                throw new UnsupportedOperationException(String.format(
                        "Node cannot be recreated automatically: %s", node));
            }
            state.raiseDocumentChanged(document);
        }

        // Depth first: a parent is processed before its children.
        for (Node child : Nodes.childrenIterable(node)) {
            processAutoCreatedNodeTree(child);
        }
    }

    /** Tells whether there are node changes ready to be applied. */
    boolean hasNodeChanges() {
        return !shadows.isEmpty();
    }

    /** Applies all recorded changes to the document. */
    TokenDelta applyNodeChanges() {
        // Shadows are cleared only after a successful apply, so each apply covers changes since
        // the previous one. If apply throws, the shadows are kept.
        ChangeApplier applier = new ChangeApplier(state, document, shadows);
        TokenDelta outputDelta = applier.apply();
        shadows.clear();
        return outputDelta;
    }

    /** Applies recorded changes to all referants of given tokens. */
    TokenDelta applyReferencesChanges(TokenDelta delta) {
        // Works from the delta alone and leaves the recorded shadows untouched.
        ChangeApplier applier = new ChangeApplier(state, document, delta);
        return applier.apply();
    }

    /** Gets a wrapper of a real node ready to accept to changes. */
    private ShadowNode<?> getShadowNode(Node node) {
        assert node != null;

        ShadowNode<?> shadow = shadows.get(node);
        if (shadow == null) {
            Document nodeDocument = node.getDocument();
            // Detached nodes with no document are accepted; nodes of another document are refused.
            // A shadow is created once per node and reused afterwards.
            if (nodeDocument != null && nodeDocument != document) {
                throw new UnsupportedOperationException(String.format(
                        "Node cannot be modified as it belongs to a different document: %s",
                        node));
            }

            shadow = AbstractShadowNode.createShadowNode(node);
            shadows.put(node, shadow);
        }
        return shadow;
    }

    private DocumentFactory getDocumentFactory() {
        return DocumentFactory.getInstance();
    }

    @Override
    public String toString() {
        return shadows.toString();
    }
}
