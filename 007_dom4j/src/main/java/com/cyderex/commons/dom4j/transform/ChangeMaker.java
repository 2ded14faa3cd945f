package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Nodes;

import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Implementation of node cloning and refactoring for transformations.
 */
final class ChangeMaker {
    private final TransformState state;
    private final Document document;
    private final NodeChanger changer;

    /** Creates a new node refactoring strategy. */
    ChangeMaker(TransformState state, Document document, NodeChanger changer) {
        this.state = Preconditions.checkNotNull(state);
        this.document = Preconditions.checkNotNull(document);
        this.changer = Preconditions.checkNotNull(changer);
    }

    /** Deep clones a node and fully applies all references, under given parent. */
    <T extends Node> T cloneNode(Branch parent, T original) {
        Preconditions.checkNotNull(original);

        @SuppressWarnings("unchecked")
        T cloned = (T) original.clone();
        // A clone that is the same instance as the original could not be changed on its own, so it
        // is refused before anything is attached.
        if (cloned == original) {
            throw new UnsupportedOperationException(
                    String.format("Cannot clone read-only node %s", original));
        }

        // Align cloned form with the original one, get a bidi map of clones
        final BiMap<Node, Node> originalsByClone = HashBiMap.create();
        // Pairing runs before the clone is attached or changed, while both trees still have the
        // same shape.
        mapClonedNodes(cloned, original, originalsByClone);

        // The clone is attached first so the state sees it in place under the parent. On any
        // failure it is detached again and the error is rethrown unchecked.
        parent.add(cloned);
        try {
            // Iterate all the cloned nodes and change the content of each
            // and record original stance so that references can be updated.

            Map<Node, StanceDiff> stanceDiffs = Maps.newHashMap();
            makeChanges(cloned, originalsByClone, stanceDiffs);
            // References are rewritten only after every declaration in the subtree has changed, so
            // one delta covers all changed tokens.
            applyReferencesChange(stanceDiffs, originalsByClone);

            // Return the newly cloned and refactored node.
            return cloned;
        } catch (Throwable e) {
            parent.remove(cloned);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Iterates a node tree with the original and a its exact clone in parallel
     * and creates a map relating the two node trees.
     */
    private void mapClonedNodes(Node cloned, Node original,
            BiMap<Node, Node> originalsByClone) {
        // Children are paired by position. A child-count mismatch at any level raises an
        // AssertionError.
        originalsByClone.put(cloned, original);

        Iterator<Node> clonedChildren = Nodes.childrenIterator(cloned);
        Iterator<Node> originalChildren = Nodes.childrenIterator(original);

        while (clonedChildren.hasNext() && originalChildren.hasNext()) {
            mapClonedNodes(clonedChildren.next(), originalChildren.next(),
                    originalsByClone);
        }
        if (!clonedChildren.hasNext() && !originalChildren.hasNext()) {
            // OK
        } else {
            throw new AssertionError("Cloned node sub-tree is incorrect!");
        }
    }

    /** Updates the token registry state depending on a node tree. */
    private void makeChanges(Node node, Map<Node, Node> originalsByClone,
            Map<Node, StanceDiff> stanceDiffs) {
        assert node != null;

        // Get node stance in terms of declaration and scope, references.
        Stance oldStance = getNodeStance(originalsByClone.get(node));
        // Only nodes whose original declares a token get changed and diffed. The old stance comes
        // from the original node, the new one from the clone after the change.
        if (oldStance.getDeclaration() != null) {
            // Erase old declarations and possibly register new
            state.changeClonedDeclarerNode(node, document, changer);
            Stance newStance = getNodeStance(node);
            StanceDiff stanceDiff = new StanceDiff(oldStance, newStance);
            stanceDiffs.put(node, stanceDiff);
        }

        for (Node child : Nodes.childrenIterable(node)) {
            // Visit recursively all the cloned nodes
            makeChanges(child, originalsByClone, stanceDiffs);
        }
    }

    /**
     * Collects the set of referents having changed references and updates their
     * values.
     */
    private void applyReferencesChange(Map<Node, StanceDiff> stanceDiffs,
            BiMap<Node, Node> originalByClone) {
        // Collect the declaration delta from all processed nodes
        TokenDelta delta = collectDeclarationDelta(stanceDiffs);

        // Referants are looked up by original node and translated to clones. Those outside the
        // cloned subtree have no clone and are skipped, so only references inside the clone are
        // rewritten.
        BiMap<Node, Node> clonesByOriginal = originalByClone.inverse();

        // Referants for tokens changed by this transformation
        Set<Node> referants = Sets.newLinkedHashSetWithExpectedSize(
                delta.getChanged().size() * 10);
        // Collect referants for changed tokens
        for (Token changed : delta.getChanged().keySet()) {
            for (Node originalReferant : state.getTokenReferants(document,
                    changed)) {
                Node referant = clonesByOriginal.get(originalReferant);
                if (referant != null) {
                    referants.add(clonesByOriginal.get(originalReferant));
                }
            }
        }
        // Collect referants for removed tokens
        for (Token removed : delta.getRemoved()) {
            for (Node originalReferant : state.getTokenReferants(document,
                    removed)) {
                Node referant = clonesByOriginal.get(originalReferant);
                if (referant != null) {
                    referants.add(referant);
                }
            }
        }

        if (!referants.isEmpty()) {
            class DelayedReferant implements Comparable<DelayedReferant> {
                final Node node;
                final int delay;

                DelayedReferant(Node node, int delay) {
                    this.node = node;
                    this.delay = delay;
                }

                @Override
                public int compareTo(DelayedReferant o) {
                    // Lower delays are polled first. Equal delays come out in no defined order.
                    return delay - o.delay;
                }
            }

            // Sort referants in delayed order
            Queue<DelayedReferant> referantsQueue = new PriorityQueue<DelayedReferant>(
                    referants.size());
            for (Node referant : referants) {
                // The delay is asked for the original node that the clone was made from.
                Node originalReferant = originalByClone.get(referant);
                int delay = state.getReferenceChangeDelay(originalReferant,
                        document);
                referantsQueue.add(new DelayedReferant(referant, delay));
            }

            // Process referants by delayed order
            while (!referantsQueue.isEmpty()) {
                DelayedReferant dref = referantsQueue.poll();
                String oldValue = Nodes.getValue(dref.node);
                String newValue = state.computeValueForChangedReferences(
                        dref.node, document, delta);
                // The value is written only when the computed one differs from the current one.
                if (!Objects.equal(newValue, oldValue)) {
                    Nodes.setValue(dref.node, newValue);
                }
            }
        }
    }

    /**
     * Collects the change delta for each cloned node. Nodes whose diff is empty
     * after its delta is harvested are removed from the map.
     */
    private TokenDelta collectDeclarationDelta(
            Map<Node, StanceDiff> stanceDiffs) {
        if (stanceDiffs.isEmpty()) {
            return TokenDeltas.empty();
        } else {
            TokenDeltas.Builder builder = TokenDeltas.builder();
            for (Iterator<StanceDiff> iter = stanceDiffs.values()
                    .iterator(); iter.hasNext();) {
                StanceDiff diff = iter.next();
                builder.include(diff.collectDeclarationDelta());
                // Diffs left empty after their delta is harvested are dropped from the map.
                if (diff.isEmpty()) {
                    iter.remove();
                }
            }
            return builder.build();
        }
    }

    /** Gets the current stance for given node. */
    private Stance getNodeStance(Node node) {
        assert node != null;

        Token declaration = state.getDeclaration(node, document);
        Scope declarationScope = state.getDeclarationScope(node, document);
        Set<Token> references = state.getReferences(node, document);
        return new Stance(false, declaration, declarationScope, references);
    }
}
