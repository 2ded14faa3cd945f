package com.cyderex.commons.dom4j.transform;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;
import static com.cyderex.commons.dom4j.Nodes.childrenIterable;
import static com.cyderex.commons.dom4j.transform.Transformer.trace;
import static java.util.Collections.disjoint;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Nodes;
import com.cyderex.commons.dom4j.transform.Utils.Diff;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Node;

final class ChangeApplier {
	private final TransformState state;
	private final Document document;
	private final Map<Node, ShadowNode<?>> shadows;
	private final TokenDelta externalDelta;
	private final Map<Node, ContainerDelta> containerDeltas;
	private final Set<Node> newNodes = Sets.newLinkedHashSet();
	private final Map<Node, StanceDiff> stanceDiffs = Maps.newHashMap();
	private final TokenDeltas.Builder resultDeltaBuilder = TokenDeltas.builder();
	
	ChangeApplier(TransformState state, Document document, Map<Node, ShadowNode<?>> shadows) {
		this.state = checkNotNull(state);
		this.document = checkNotNull(document);
		// Wrapped, not copied, so later changes to the given map stay visible through this view.
		this.shadows = Collections.unmodifiableMap(shadows);
		this.externalDelta = TokenDeltas.empty();
		this.containerDeltas = Maps.newHashMapWithExpectedSize(shadows.size() / 2);
	}

	/**
	 * With no shadows, apply only runs the external delta and the reference propagation it
	 * triggers.
	 */
	ChangeApplier(TransformState state, Document document, TokenDelta externalDelta) {
		this.state = checkNotNull(state);
		this.document =checkNotNull(document);
		this.shadows = ImmutableMap.of();
		this.externalDelta = checkNotNull(externalDelta);
		this.containerDeltas = Maps.newHashMapWithExpectedSize(0);
	}

	/**
	 * Phases run in a fixed order: direct value and name changes, stance tracking, reference
	 * propagation until no stance diff is left, then parent moves, container deltas, the external
	 * delta and a final propagation. New nodes are registered only at the end, so every node seen
	 * by getNodeStance along the way is included.
	 */
	TokenDelta apply() {
		trace("Applying changes to %s", document);
		if (!shadows.isEmpty()) {
			trace("Applying shadowed node changes: %s", shadows);
			Map<Node,Stance> initialStances = Maps.newLinkedHashMap();
			boolean stateChanged = false;

			for (ShadowNode<?> shadow : shadows.values()) {
				if (shadow.hasChanges()) {
					stateChanged |= applyOtherDirectChanges(shadow, initialStances);
				}
			}

			// Whenever any direct change is made it is imperative for us to track
			// the stance changes that may have before we start to apply that
			// parent changes, or we lose this information.
			if (stateChanged) {
				for (Entry<Node, Stance> e : initialStances.entrySet()) {
					Node currentNode = e.getKey();
					Stance oldStance = e.getValue();
					trackStanceChange(currentNode, oldStance, getNodeStance(currentNode));
				}
			}

			// We may meet node changes starting at the last access of the getNodeStance(...) 
			// method, so now we need to gather the last changes and align them with stance
			// diffs if they are first changes for that given node.
			alignNewNodesStanceDiffs();
			
			// If we meet some stance changes we would like to gather them and repeat the
			// reference changes to let them take in account stances changes cause by things
			// done in when references changes where being applied.
			while (hasStanceDiffs()) {
				applyReferencesChange();
			}

			for (ShadowNode<?> shadow : shadows.values()) {
				if (shadow.hasChangedParent()) {
					beginApplyParentDirectChange(shadow);
				}
			}
			
			// All parent changes are begun before any shadow accepts its new parent, so every
			// begin still sees the shadows' original parents.
			for (ShadowNode<?> shadow : shadows.values()) {
				if (shadow.hasChangedParent()) {
					endApplyParentDirectChange(shadow);
				}
			}
		}
		
		if (!containerDeltas.isEmpty()) {
			trace("Applying container deltas: %s", containerDeltas);
			Set<Node> allMovedNodes = ImmutableSet.copyOf(containerDeltas.keySet());
			// Iterates over a snapshot of the keys, since container changes put entries into
			// containerDeltas.
			for(Node r : newArrayList(containerDeltas.keySet())) {
				applyContainerChange(r, allMovedNodes);
			}
		}
		
		if (!externalDelta.isEmpty()) {
			trace("Applying external deltas: %s", externalDelta);
			applyReferencesChange(externalDelta);
		}

		// If we meet some stance changes we would like to gather them and repeat the
		// reference changes to let them take in account stances changes cause by things
		// done in when references changes where being applied.
		while (hasStanceDiffs()) {
			trace("Applying reference changes");
			applyReferencesChange();
		}

		trace("Registering new nodes: %s", newNodes);
		state.registerHandler(newNodes);
		newNodes.clear();
		
		TokenDelta resultDelta = resultDeltaBuilder.build();
		trace("Finished applying. Resulting delta: %s", resultDelta);
		return resultDelta;
	}

	private void beginApplyParentDirectChange(ShadowNode<?> shadow) {
		assert shadow != null;
		assert shadow.hasChangedParent();

		Node originalNode = getOriginalNode(shadow);
		Node currentNode = getCurrentNode(shadow);
		applyParentChange(originalNode, currentNode);
	}

	private void endApplyParentDirectChange(ShadowNode<?> shadow) {
		assert shadow != null;
		assert shadow.hasChangedParent();

		Node originalNode = getOriginalNode(shadow);
		Stance oldStance = getNodeStance(originalNode);
		shadow.acceptChangedParent();
		trackStanceChange(originalNode, oldStance, getNodeStance(originalNode));
	}
	
	private void applyParentChange(Node original, Node current) {
		assert original != null;
		assert current != null;
		assert Nodes.getParent(original) != Nodes.getParent(current);
		
		// First let's capture declarations that could have been hidden
		// by original parent, then push it to children of new parent.
		Map<String, Token> originalClosestDeclarations = getClosestDeclarations(original, true);
		containerDeltas.put(current, new ContainerDelta(originalClosestDeclarations));
		
		// When node has a value, it would be good to check if the value
		// was depending from references in some container, so let's
		// give the change to screw up the value if it depended on
		// some reference to a whole container
		if (Nodes.hasValue(original)) {
			// A move leaves the value as is; it is recomputed only if the new parent yields a
			// different one.
			assert Objects.equal(Nodes.getValue(original), Nodes.getValue(current));
			String oldValue = Nodes.getValue(original);
			String newValue = state.computeValueForNewParent(original, document, Nodes.getParent(current));
			if (!Objects.equal(newValue, oldValue)) {
				Nodes.setValue(current, newValue);
				state.raiseDocumentChanged(document);
			}
		}
	}

	private boolean applyOtherDirectChanges(ShadowNode<?> shadow, Map<Node, Stance> initialStances) {
		assert shadow != null;
		assert shadow.hasChanges();

		Node originalNode = getOriginalNode(shadow);
		Node currentNode = getCurrentNode(shadow);
		Stance oldStance = getNodeStance(originalNode);
		// The stance is keyed by the current node and captured before any change is applied.
		initialStances.put(currentNode, oldStance);
		if (shadow.hasChangedValue()) {
			applyValueChange(originalNode, currentNode);
			shadow.acceptChangedValue();
		}
		if (shadow.hasChangedName()) {
			applyQNameChange(originalNode, currentNode);
			shadow.acceptChangedName();

		}
		// The result tells apply whether a declaration changed, which is what triggers the second
		// stance pass.
		return trackStanceChange(originalNode, oldStance, getNodeStance(originalNode));
	}

	/**
	 * Lets the state compute the value resulting from the new value of the
	 * current node and stores it on the current node if it differs from the
	 * original value.
	 */
	private void applyValueChange(Node original, Node current) {
		assert original != null;
		assert current != null;
		assert !Objects.equal(Nodes.getValue(original), Nodes.getValue(current));
		
		String oldValue = Nodes.getValue(original);
		String newValue = state.computeValueForNewValue(original, document, Nodes.getValue(current));
		if (!Objects.equal(newValue, oldValue)) {
			Nodes.setValue(current, newValue);
			state.raiseDocumentChanged(document);
		}
	}

	private void applyQNameChange(Node original, Node current) {
		assert original != null;
		assert current != null;
		assert !Objects.equal(Nodes.getQName(original), Nodes.getQName(current));
		
		// When node has a value, let the state recompute it for the new name
		if (Nodes.hasValue(original)) {
			String oldValue = Nodes.getValue(original);
			String newValue = state.computeValueForNewQName(original, document, Nodes.getQName(current));
			if (!Objects.equal(newValue, oldValue)) {
				Nodes.setValue(current, newValue);
				state.raiseDocumentChanged(document);
			}
		}
	}

	private void applyContainerChange(Node node, Set<Node> allMovedRoots) {
		assert node != null;
		assert !(node instanceof ShadowNode);
		ContainerDelta containerDelta = containerDeltas.get(node);

		// Trim declarations from those sharing the same identity on the node
		Map<String, Token> closestDeclarations = getClosestDeclarations(node, false);
		// If nothing differs from the declarations now in place, the node and its subtree are
		// skipped.
		ContainerDelta alignedDelta = containerDelta.align(closestDeclarations);
		if (alignedDelta.isEmpty()) {
			return;
		}

		applyContainerChange(node, alignedDelta, allMovedRoots);
		// Storing the declarations now in place means a later visit of this node starts from them
		// rather than reapplying the first delta.
		containerDeltas.put(node, new ContainerDelta(closestDeclarations));
	}

	private void applyContainerChange(Node node, ContainerDelta containerDelta, Set<Node> allNodes) {
		assert node != null;
		assert !(node instanceof ShadowNode);
		assert containerDelta != null;

		// So we know where we currently are.
		Map<String, Token> oldDeclarations = getNodeDeclarations(node);

		TokenDelta delta = containerDelta.getTokenDelta();
		if (Nodes.hasValue(node)) {
			// To limit the application of reference updates, we will check if there are common types between referenced
			// types by the container and changed types. If yes, we will call computeValueForChangedContainerReferences(.)'
			if (!disjoint(state.getContainerReferencedTypes(node, document), delta.getTypes())) {
				Stance oldStance = getNodeStance(node);
	
				String oldValue = Nodes.getValue(node);
				String newValue = state.computeValueForChangedContainerReferences(node, document, delta);
				if (!Objects.equal(newValue, oldValue)) {
					Nodes.setValue(node, newValue);
					state.raiseDocumentChanged(document);
				}
	
				trackStanceChange(node, oldStance, getNodeStance(node));
			}
		}
		List<Node> nonSharedChildren = Lists.newArrayList();
		for (Node child : childrenIterable(node)) {
			// A child sharing its parent's identity contributes to the parent's declarations, so
			// it gets the same delta instead of a nested one.
			if (state.isIdentitySharedWithParent(child, document)) {
				applyContainerChange(child, containerDelta, allNodes);
			} else {
				nonSharedChildren.add(child);
			}
		}
		if (!nonSharedChildren.isEmpty()) {
			Map<String, Token> newDeclarations = getNodeDeclarations(node);
			// Other children see the difference between this node's declarations before and after
			// the rewrite.
			ContainerDelta nestedContainerDelta = containerDelta.nest(oldDeclarations, newDeclarations);
			if (!nestedContainerDelta.isEmpty()) {
				for (Node child : nonSharedChildren) {
					// A child with its own recorded delta was moved itself and is processed from
					// that entry instead.
					if (!containerDeltas.containsKey(child)) {
						applyContainerChange(child, nestedContainerDelta, allNodes);
					} else {
						applyContainerChange(child, allNodes);
					}
				}
			}
		}
	}

	private Map<String, Token> getClosestDeclarations(Node node, boolean useOriginalParents) {
		assert node != null;
		// With original parents, a shadow is the starting point, so the walk follows the tree
		// before the move.
		node = useOriginalParents ? getOriginalNode(node) : getCurrentNode(node);
		Node parent = Nodes.getParent(node);
		// Walks up until an ancestor declares something; with no such ancestor the result is
		// empty.
		if (parent == null)
			return ImmutableMap.of();
		Map<String, Token> declarations = getNodeDeclarations(parent);
		if (!declarations.isEmpty())
			return declarations;
		return getClosestDeclarations(parent, useOriginalParents);
	}

	/**
	 * Keys are "main" for the node's own declaration and a local identity for each
	 * identity-sharing child with a declaration; children are walked on the current node but read
	 * on their original node.
	 */
	private Map<String, Token> getNodeDeclarations(Node node) {
		Map<String,Token> result = null;
		Token mainDeclaration = state.getDeclaration(node, document);
		if (mainDeclaration != null) {
			result = Maps.newHashMapWithExpectedSize(2);
			result.put("main", mainDeclaration);
		}
		Multiset<String> multiset = null;
		for (Iterator<Node> childIter = Nodes.childrenIterator(getCurrentNode(node)); childIter.hasNext();) {
			Node originalChild = getOriginalNode(childIter.next());
			if (state.isIdentitySharedWithParent(originalChild, document)) {
				Token childDeclaration = state.getDeclaration(originalChild, document);
				if (childDeclaration != null) {
					if (multiset == null) {
						multiset = HashMultiset.create();
					}
					if (result == null) {
						result = Maps.newHashMapWithExpectedSize(1);
					}
					String localIdent = computeNextLocalIdentity(originalChild, multiset);
					result.put(localIdent, childDeclaration);
				}
			}
		}
		return MoreObjects.firstNonNull(result, ImmutableMap.<String, Token>of());
	}

	/**
	 * The counter is bumped before being read, so it starts at 1: two element children named "a"
	 * give "Element_a:1" and "Element_a:2".
	 */
	private String computeNextLocalIdentity(Node node, Multiset<String> usedIdentities) {
		assert node != null;
		assert usedIdentities != null;
		String base;
		if (Nodes.hasQName(node)) {
			base = new StringBuilder().append(node.getNodeTypeName()).append("_").append(Nodes.getQName(node).getQualifiedName()).toString();
		} else {
			base = node.getNodeTypeName();
		}
		usedIdentities.add(base);
		return new StringBuilder().append(base).append(":").append(usedIdentities.count(base)).toString();
	}

	/**
	 * Reference diffs are committed before the referants of changed tokens are looked up, and old
	 * tokens are undeclared only after dependents have been rewritten.
	 */
	private void applyReferencesChange() {
		// First collect the declarations delta, updating declarations on the way
		TokenDelta delta = collectDeclarationDelta();
		trace("Declaration delta being applied is %s", delta);

		// Commit references diffs while obtained one
		for (ReferenceDiff diff : collectReferenceDiffs()) {
			commitReferenceDiff(diff);
		}
		
		// Apply change
		applyReferencesChange(delta);
		
		// Undeclare changed tokens
		for (Token changed : delta.getChanged().keySet()) {
			commitUndeclaration(changed);
		}
		
		// Undeclare removed tokens
		for (Token removed : delta.getRemoved()) {
			commitUndeclaration(removed);
		}
	}

	private void applyReferencesChange(TokenDelta delta) {
		assert delta != null;
		
		// If some nodes depend on the changed or removed declarations, let's
		// rewrite their values
		Set<Node> referants = Sets.newLinkedHashSetWithExpectedSize(delta.getChanged().size() * 10);
		for (Token changed : delta.getChanged().keySet()) {
			referants.addAll(state.getTokenReferants(document, changed));
		}
		for (Token removed : delta.getRemoved()) {
			referants.addAll(state.getTokenReferants(document, removed));
		}
		
		// Applying reference changes in increasing delay order in hope
		// that some delay based references passed over
		if (!referants.isEmpty()) {
			class DelayedReferant implements Comparable<DelayedReferant> {
				final Node node;
				final int delay;
				DelayedReferant(Node node, int delay) {
					this.node = node; this.delay = delay;
				}
				/**
				 * Lower delays are applied first; equal delays come out in no fixed order.
				 */
				@Override public int compareTo(DelayedReferant o) {return delay - o.delay;}
			}
			
			// The empty check above matters: PriorityQueue rejects an initial capacity below 1.
			Queue<DelayedReferant> referantsQueue = new PriorityQueue<DelayedReferant>(referants.size());
			for (Node referant : referants) {
				int delay = state.getReferenceChangeDelay(referant, document);
				referantsQueue.add(new DelayedReferant(referant, delay));
			}
			while (!referantsQueue.isEmpty()) {
				Node referant = referantsQueue.poll().node;
				applyReferencesChange(referant, delta);
			}
		}
		
		// Commit references diffs while obtained one
		for (ReferenceDiff diff : collectReferenceDiffs()) {
			commitReferenceDiff(diff);
		}
	}
	
	private void applyReferencesChange(Node node, TokenDelta delta) {
		assert node != null;
		assert !(node instanceof ShadowNode);
		assert delta != null;
		
		// Gather the previous stance
		Stance oldStance = getNodeStance(node);

		// Check if we need to update
		String oldValue = Nodes.getValue(node);
		String newValue = state.computeValueForChangedReferences(node, document, delta);
		if (!Objects.equal(newValue, oldValue)) {
			Nodes.setValue(node, newValue);
			state.raiseDocumentChanged(document);
			
			// Compute stance diffs
			trackStanceChange(node, oldStance, getNodeStance(node));
		}
	}

	private void commitReferenceDiff(ReferenceDiff diff) {
		// Unlink the removed references, then link the added ones
		for (Token removed : diff.getRemoved()) {
			state.removeTokenReference(diff.getReferant(), document, removed);
		}
		for (Token added : diff.getAdded()) {
			state.addTokenReference(diff.getReferant(), document, added);
		}
	}

	private void commitUndeclaration(Token token) {
		// Copied so removing references does not disturb the iteration.
		List<Node> standingReferants = Lists.newArrayList(state.getTokenReferants(document, token));
		for (Node referant : standingReferants) {
			// Only indicative references are dropped; others stay linked to the undeclared token.
			if (ReferenceType.INDICATIVE == state.getReferencesType(referant, document)) {
				state.removeTokenReference(referant, document, token);
			}
		}

		state.undeclareToken(document, token, Scope.DOCUMENT);
	}
	
	
	// Stance utilities.
	
	private Stance getNodeStance(Node node) {
		assert node != null;
		boolean first;
		if (!state.isHandled(node, document)) {
			first = newNodes.add(getCurrentNode(node));
		} else {
			first = false;
		}
		Token declaration = state.getDeclaration(node, document);
		Scope declarationScope = state.getDeclarationScope(node, document);
		Set<Token> references = state.getReferences(node, document);
		return new Stance(first, declaration, declarationScope, references);
	}
	
	private boolean hasStanceDiffs() {
		return !stanceDiffs.isEmpty();
	}
	
	/**
	 * For nodes first seen during this run, the recorded new stance is refreshed to what the node
	 * looks like now.
	 */
	private void alignNewNodesStanceDiffs() {
		for (Entry<Node,StanceDiff> e : stanceDiffs.entrySet()) {
			Node node = e.getKey();
			StanceDiff diff = e.getValue();
			if (diff.isFirst()) {
				diff.includeNewStance(getNodeStance(node));
			}
		}
	}
	
	/**
	 * Returns true only when the declaration itself differs; a reference-only difference is still
	 * recorded in stanceDiffs but yields false. Removed declarations are not undeclared here; that
	 * happens later through collectDeclarationDelta and commitUndeclaration.
	 */
	private boolean trackStanceChange(Node node, Stance oldStance, Stance newStance) {
		assert node != null;
		assert oldStance != null;
		assert newStance != null;
		
		if (oldStance.equals(newStance)) {
			return false;
		}

		// Diffs are keyed by the current node, so changes reached through a shadow and through its
		// real node merge into one entry.
		node = getCurrentNode(node);
		trace("Node %s has changed stance:\n- old %s\n- new %s", node, oldStance, newStance);
		
		// Apply declaration change directly
		TokenDelta declarationDelta = TokenDeltas.forDifference(oldStance.getDeclaration(), newStance.getDeclaration());
		if (!declarationDelta.isEmpty()) {
			// A changed or added declaration goes to the scope the node has now, as registration
			// would put it.
			Scope newScope = newStance.getDeclarationScope();
			for (Entry<Token,String> change : declarationDelta.getChanged().entrySet()) {
				Token changed = Token.changingValue(change.getKey(), change.getValue());
				state.declareToken(node, document, changed, newScope);
			}
			for (Token added : declarationDelta.getAdded()) {
				state.declareToken(node, document, added, newScope);
			}
		}
		includeStanceChange(node, oldStance, newStance);
		return !declarationDelta.isEmpty();
	}

	private void includeStanceChange(Node node, Stance oldStance, Stance newStance) {
		assert node != null;
		assert oldStance != null;
		assert newStance != null;
		
		StanceDiff stanceDiff = stanceDiffs.get(node);
		if (stanceDiff == null) {
			stanceDiffs.put(node, stanceDiff = new StanceDiff(oldStance, newStance));
		} else {
			stanceDiff.includeNewStance(newStance);
		}
		// Only UNIVERSE-scoped declarations reach the returned delta; leaving UNIVERSE counts as a
		// removal (new side null) and entering it as an addition.
		if (oldStance.getDeclarationScope() == Scope.UNIVERSE || newStance.getDeclarationScope() == Scope.UNIVERSE) {
			Token oldDeclaration = oldStance.getDeclarationScope() == Scope.UNIVERSE ? oldStance.getDeclaration() : null;
			Token newDeclaration = newStance.getDeclarationScope() == Scope.UNIVERSE ? newStance.getDeclaration() : null;
			resultDeltaBuilder.includeDifference(oldDeclaration, newDeclaration);
		}
	}

	private TokenDelta collectDeclarationDelta() {
		if (stanceDiffs.isEmpty()) {
			return TokenDeltas.empty();
		}
		TokenDeltas.Builder builder = TokenDeltas.builder();
		builder.keepIntermediate();
		// Diffs emptied by this collection are dropped, which is what lets the hasStanceDiffs
		// loops in apply end.
		for (Iterator<StanceDiff> iter = stanceDiffs.values().iterator(); iter.hasNext();) {
			StanceDiff diff = iter.next();
			builder.include(diff.collectDeclarationDelta());
			if (diff.isEmpty()) {
				iter.remove();
			}
		}
		return builder.build();
	}

	private Iterable<ReferenceDiff> collectReferenceDiffs() {
		if (stanceDiffs.isEmpty()) {
			return ImmutableList.of();
		}
		List<ReferenceDiff> result = Lists.newArrayListWithExpectedSize(stanceDiffs.size());
		Iterator<Entry<Node, StanceDiff>> iter = stanceDiffs.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<Node, StanceDiff> entry = iter.next();
			Node node = entry.getKey();
			StanceDiff diff = entry.getValue();
			Diff<Token> refDiff = diff.collectReferencesDiff();
			if (!refDiff.isEmpty()) {
				result.add(new ReferenceDiff(node, refDiff));
			}
			if (diff.isEmpty()) {
				iter.remove();
			}
		}
		return result;
	}

	private static final class ReferenceDiff {
		Node referant;
		Diff<Token> tokenDiff;

		ReferenceDiff(Node referant, Diff<Token> tokenDiff) {
			assert referant != null;
			assert tokenDiff != null;
			this.referant = referant;
			this.tokenDiff = tokenDiff;
		}

		Node getReferant() {
			return referant;
		}

		Set<Token> getAdded() {
			return tokenDiff.getAdded();
		}

		Set<Token> getRemoved() {
			return tokenDiff.getRemoved();
		}
	}

	/**
	 * A shadow is itself the original; a real node maps to its shadow when it has one, else to
	 * itself.
	 */
	private Node getOriginalNode(Node node) {
		assert node != null;
		if (node instanceof ShadowNode) {
			return node;
		}
		return MoreObjects.firstNonNull(shadows.get(node), node);
	}

	/**
	 * The current node of a shadow is the node it wraps; any other node is its own current node.
	 */
	private Node getCurrentNode(Node node) {
		assert node != null;
		if (node instanceof ShadowNode) {
			return ((ShadowNode<?>) node).getNode();
		}
		return node;
	}
}
