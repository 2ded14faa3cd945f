/*
 * Tracks, for one transform run, which handler owns each node of each document, the initial
 * information captured for nodes, one token binding per document under a shared universe binding,
 * and one change manager per document. Nodes enter through register, which walks each subtree
 * twice so that every declaration in a batch exists before any reference in it is resolved;
 * registerHandler only attaches handlers. The handler query and compute methods all go through
 * invokeHandler, which returns a fixed default when no handler matches. Change managers are
 * created on demand by getChangeManger and are drained together by applyChanges.
 */
package com.cyderex.commons.dom4j.transform;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Nodes;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.NodeFilter;
import org.dom4j.QName;

/**
 * 
 * A {@code TransformState} maintains the state of a running
 * <b>transform</b> operation.
 * 
 * <p>
 * The {@linkplain NodeInitializer}'s job is to collect useful information from
 * the input value of the node before it is going to be updated by the
 * {@linkplain NodeHandler}. This information is made available to the handler
 * through the {@linkplain NodeInitializer#createInitialInfo(Node)} method.
 * 
 * <p>
 * The {@linkplain NodeHandler} can optionally declare tokens and/or references
 * to tokens by means of {@link NodeHandler#getDeclaration(NodeContext)} and
 * {@link NodeHandler#getReferences(NodeContext)} methods respectively when the
 * node is registered. Declarations of all the registered nodes are collected
 * first, then references are checked against them; undeclared and redeclared
 * tokens are reported to the {@linkplain ErrorHandler}.
 * 
 * <p>
 * {@linkplain #applyChanges()} applies the pending node changes of each
 * document, then propagates the resulting token deltas to the
 * {@linkplain ChangeManager}s of the other documents until no further change
 * is produced.
 * 
 * @see NodeHandler
 */
final class TransformState {

	/**
	 * Shared by every instance, so ids come out as "0", "1", "2"… in construction order; being
	 * atomic, concurrent constructions still get distinct ids.
	 */
	private static final AtomicInteger NEXT_ID = new AtomicInteger(0);

	private final String id;
	/**
	 * A node may match at most one filter here and at most one in handlers;
	 * lookupMatchingInitializer and lookupMatchingHandler throw when a second filter matches.
	 */
	private final Map<NodeFilter, NodeInitializer> initializers;
	private final Map<NodeFilter, NodeHandler> handlers;
	private final ErrorHandler errorHandler;
	/**
	 * Copy-on-write, so a listener may add or remove listeners while an event is being raised; the
	 * loop in progress keeps walking the snapshot it started with.
	 */
	private final List<Listener> listeners = Lists.newCopyOnWriteArrayList();

	/**
	 * Keyed by node identity. Only non-null infos are stored, so a missing key simply gives the
	 * node's context a null initial info.
	 */
	private final Map<Node, Object> initialInfos = Maps.newIdentityHashMap();
	/**
	 * Per document, a node-to-handler table; both levels are keyed by identity, so only the very
	 * instance that was registered is found.
	 */
	private final Map<Document, Map<Node, NodeHandler>> handlersTable =
			Maps.newIdentityHashMap();
	/**
	 * Unlike the other maps this one uses equals and hashCode. The null key holds the universe
	 * binding, which is the parent of every document binding (see getTokens).
	 */
	private final Map<Document, TokensBinding> tokensByDocument =
			Maps.newHashMap();
	/**
	 * One manager per document, created lazily by getChangeManger; applyChanges iterates these
	 * keys to decide which documents take part.
	 */
	private final Map<Document, ChangeManager> managersByDocument =
			Maps.newIdentityHashMap();

	/**
	 * Both filter maps are copied into immutable maps, so later edits to the caller's maps don't
	 * reach this state, and Guava rejects null keys or values at this point.
	 */
	TransformState(Map<NodeFilter, NodeInitializer> initializers,
			Map<NodeFilter, NodeHandler> handlers, ErrorHandler errorHandler) {
		this.id = Integer.toString(NEXT_ID.getAndIncrement());
		this.initializers = ImmutableMap.copyOf(initializers);
		this.handlers = ImmutableMap.copyOf(handlers);
		this.errorHandler = checkNotNull(errorHandler);
	}
	
	String getId() {
		return id;
	}
	
	/**
	 * Single-node form; it goes through the same two-pass walk as a batch of one.
	 */
	void register(Node node) throws InvalidInputException {
		doRegister(ImmutableList.of(node));
	}
	
	void register(Iterable<? extends Node> nodes) throws InvalidInputException {
		checkNotNull(nodes);
		doRegister(nodes);
	}
	
	private void doRegister(Iterable<? extends Node> nodes)
			throws InvalidInputException {
		assert nodes != null;
		// Even if each node can be treated separately, we do it in two
		// steps in order to allow the registration of interdependent nodes.
		for (Node node : nodes) {
			Document document = node.getDocument();

			// the handlers map is fetched for the document of each node
			Map<Node, NodeHandler> handlers = getHandlers(document);

			// A node with no document stops the batch with IllegalArgumentException; nodes handled
			// earlier in this loop stay registered and the second pass never runs.
			checkArgument(document != null,
					"Node does not belong to a document");
			doRegister(node, document, handlers);
		}
		// Second step: checks all the referenced tokens
		for (Node node : nodes) {
			Document document = node.getDocument();

			// the handlers map is fetched for the document of each node
			Map<Node, NodeHandler> handlers = getHandlers(document);

			// Example: for a batch [B, A] where B references token x and A declares x, pass one
			// declares x while visiting A, so pass two finds x declared when it reaches B instead
			// of reporting it undeclared.
			doPostRegister(node, document, handlers);
		}
	}
	
	/**
	 * First pass, depth-first over the subtree in child order: capture initial info, attach a
	 * handler, make its declaration, then recurse. Recursion depth equals the subtree depth.
	 */
	private void doRegister(Node node, Document document,
			Map<Node, NodeHandler> handlers) throws InvalidInputException {
		assert node != null;
		assert document != null;

		// search for an info node initializer
		NodeInitializer initializer = lookupMatchingInitializer(node);
		if (initializer != null) {
			Object initialInfo = initializer.createInitialInfo(node);
			// An initializer may return null to capture nothing for this node.
			if (initialInfo != null) {
				initialInfos.put(node, initialInfo);
			}
		}

		// search for a token node handler
		NodeHandler handler = lookupMatchingHandler(node);
		if (handler != null) {
			handlers.put(node, handler);
			// The declaration follows right after the handler is stored, so within a walk the
			// first node in document order to declare a token wins and later ones are reported as
			// redeclarations.
			declareToken(document, node, handler);
		}
		
		Iterator<Node> iter = Nodes.childrenIterator(node);
		while (iter.hasNext()) {
			Node child = iter.next();
			doRegister(child, document, handlers);
		}
	}
	
	private void declareToken(Document document, Node node, NodeHandler handler) throws InvalidInputException {

		// looks for declaration tokens
		TokensBinding tokens = getTokens(document);
		NodeContext context = internalGetContext(node, tokens);
		// DOCUMENT targets this document's binding and UNIVERSE the shared parent binding; any
		// other scope yields null and the declaration is skipped.
		TokensBinding targetTokens = getTargetTokens(tokens,
				handler.getDeclarationScope(context));
		if (targetTokens != null) {
			// A null token means the handler declares nothing for this node.
			Token token = handler.getDeclaration(context);
			if (token != null) {
				if (!targetTokens.isDeclared(token)) {
					targetTokens.declare(token, node);
				} else {
					// The node keeps its handler even though its declaration is rejected; if the
					// error handler throws InvalidInputException, the walk stops here.
					errorHandler.handleRedeclaredToken(token, node);
				}
			}
		}
		
	}
	
	/**
	 * Second pass: only nodes that received a handler in the first pass get their references
	 * resolved, and listeners are told about each one in pre-order after its references are
	 * recorded.
	 */
	private void doPostRegister(Node node, Document document, Map<Node, NodeHandler> handlers) throws InvalidInputException {
		assert node != null;
		assert document != null;

		// search for a token node handler
		NodeHandler handler = handlers.get(node);
		if (handler != null) {
			// looks for reference tokens
			referenceTokens(document, node, handler);
			raiseNodeRegistered(node);
		}

		// recur
		Iterator<Node> iter = Nodes.childrenIterator(node);
		while (iter.hasNext()) {
			Node child = iter.next();
			doPostRegister(child, document, handlers);
		}
		
	}
	
	private void referenceTokens(Document document, Node node, NodeHandler handler) throws InvalidInputException {
		TokensBinding tokens = getTokens(document);
		NodeContext context = internalGetContext(node, tokens);
		// Each referenced token is checked against the document's binding; an undeclared one is
		// reported but the loop goes on unless the error handler throws.
		for (Token token : handler.getReferences(context)) {
			// checks that referenced tokens have been declared.
			if (tokens.isDeclared(token)) {
				tokens.addReference(token, node);
			} else {
				errorHandler.handleUndeclaredToken(token, node);
			}
		}
	}
	
	/**
	 * Every filter is tried rather than stopping at the first match, so an ambiguous node is
	 * caught: two matches raise IllegalArgumentException, no match returns null. The cost grows
	 * with the number of filters for each node looked up.
	 */
	private NodeInitializer lookupMatchingInitializer(Node node) {
		assert node != null;

		NodeInitializer initializer = null;
		
		for (Entry<NodeFilter, NodeInitializer> entry : initializers.entrySet()) {
			if (entry.getKey().matches(node)) {
				if (initializer == null) {
					initializer = entry.getValue();
				} else {
					throw new IllegalArgumentException(String.format(
							"Node matches more than one initializer: %s", node));
				}
			}
		}
		
		return initializer;
	}

	/**
	 * Same scan and same rules as lookupMatchingInitializer, over the handler filters.
	 */
	private NodeHandler lookupMatchingHandler(Node node) {
		assert node != null;

		NodeHandler handler = null;
		
		for (Entry<NodeFilter, NodeHandler> entry : handlers.entrySet()) {
			if (entry.getKey().matches(node)) {
				if (handler == null) {
					handler = entry.getValue();
				} else {
					throw new IllegalArgumentException(String.format(
							"Node matches more than one handler: %s", node));
				}
			}
		}
		
		return handler;
	}
	
	boolean isHandled(Node node, Document document) {
		checkNotNull(node);
		checkNotNull(document);
		// Passes false for lookup, so a node that would match a filter but was never registered
		// reports false.
		if (getHandler(node, document, false) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	void registerHandler(Node node) {
		doRegisterHandler(ImmutableList.of(node));
	}
	
	void registerHandler(Iterable<? extends Node> nodes) {
		checkNotNull(nodes);
		doRegisterHandler(nodes);
	}
	
	/**
	 * Attaches handlers only: no initial info, declarations, references or listener events.
	 * Detached nodes are skipped silently, and a node that matches no filter stores nothing, so it
	 * may be passed again later.
	 */
	private void doRegisterHandler(Iterable<? extends Node> nodes) {
		assert nodes != null;
		for (Node node : nodes) {
			Document document = node.getDocument();
			if (document != null) {
				Map<Node, NodeHandler> handlers = getHandlers(document);

				// search for an already available handler
				NodeHandler handler = getHandlers(document).get(node);
				// Attaching a second handler to the same node is refused with
				// IllegalArgumentException.
				checkArgument(handler == null, "Node is already handled");
				
				// search a new handler
				handler = lookupMatchingHandler(node);
				if (handler != null) {
					handlers.put(node, handler);
				}
			}
		}
	}

	boolean isIdentitySharedWithParent(Node node, Document document) {
		// Without a matching handler the answer is false.
		return invokeHandler(node, document, false,
				new HandlerCallback<Boolean>() {
					@Override
					public Boolean run(NodeHandler handler,
							NodeContext context) {
						return handler.isIdentitySharedWithParent(context);
					}
				});
	}
	
	Token getDeclaration(Node node, Document document) {
		return invokeHandler(node, document, null,
				new HandlerCallback<Token>() {
					@Override
					public Token run(NodeHandler handler, NodeContext context) {
						return handler.getDeclaration(context);
					}
				});
	}

	Scope getDeclarationScope(Node node, Document document) {
		// Without a matching handler the scope defaults to DOCUMENT.
		return invokeHandler(node, document, Scope.DOCUMENT,
				new HandlerCallback<Scope>() {
					@Override
					public Scope run(NodeHandler handler, NodeContext context) {
						return handler.getDeclarationScope(context);
					}
				});
	}

	Set<Token> getReferences(Node node, Document document) {
		return invokeHandler(node, document, ImmutableSet.<Token> of(),
				new HandlerCallback<Set<Token>>() {
					@Override
					public Set<Token> run(NodeHandler handler,
							NodeContext context) {
						return handler.getReferences(context);
					}
				});
	}

	ReferenceType getReferencesType(Node node, Document document) {
		// The CERTAIN default matters in commitUndeclaration: a referant with no matching handler
		// keeps its reference.
		return invokeHandler(node, document, ReferenceType.CERTAIN,
				new HandlerCallback<ReferenceType>() {
					@Override
					public ReferenceType run(NodeHandler handler,
							NodeContext context) {
						return handler.getReferencesType(context);
					}
				});
	}

	Set<TokenType> getContainerReferencedTypes(Node node, Document document) {
		return invokeHandler(node, document, ImmutableSet.<TokenType> of(),
				new HandlerCallback<Set<TokenType>>() {
					@Override
					public Set<TokenType> run(NodeHandler handler,
							NodeContext context) {
						return handler.getContainerReferencedTypes(context);
					}
				});
	}

	String computeInitialValue(Node node, Document document, final String proposedValue) {
		// With no matching handler the proposed value passes through unchanged.
		return invokeHandler(node, document, proposedValue,
				new HandlerCallback<String>() {
					@Override
					public String run(NodeHandler handler, NodeContext context) {
						return handler.computeInitialValue(context,
								proposedValue);
					}
				});
	}

	String computeValueForNewParent(Node node, Document document, Node newParent) {
		// The new parent is exposed only as its type and QName, with no initial info; a null
		// parent reaches the handler as null.
		final NodeInfo newParentInfo = newParent != null ? new Info(newParent,
				null) : null;
		// This and the other computeValueFor methods fall back to the node's current value, so
		// with no handler the value stays as it is.
		return invokeHandler(node, document, Nodes.getValue(node),
				new HandlerCallback<String>() {
					@Override
					public String run(NodeHandler handler, NodeContext context) {
						return handler.computeValueForNewParent(context,
								newParentInfo);
					}
				});
	}

	String computeValueForNewQName(Node node, Document document, final QName newQName) {
		checkNotNull(newQName);
		return invokeHandler(node, document, Nodes.getValue(node),
				new HandlerCallback<String>() {
					@Override
					public String run(NodeHandler handler, NodeContext context) {
						return handler.computeValueForNewQName(context,
								newQName);
					}
				});
	}

	String computeValueForNewValue(Node node, Document document,
			final String newValue) {
		return invokeHandler(node, document, Nodes.getValue(node),
				new HandlerCallback<String>() {
					@Override
					public String run(NodeHandler handler, NodeContext context) {
						return handler.computeValueForNewValue(context,
								newValue);
					}
				});
	}

	String computeValueForChangedContainerReferences(Node node, Document document,
			final TokenDelta delta) {
		checkNotNull(delta);
		return invokeHandler(node, document, Nodes.getValue(node),
				new HandlerCallback<String>() {
					@Override
					public String run(NodeHandler handler, NodeContext context) {
						return handler.computeValueForChangedContainerReferences(
								context, delta);
					}
				});
	}

	String computeValueForChangedReferences(Node node, Document document,
			final TokenDelta delta) {
		checkNotNull(delta);
		return invokeHandler(node, document, Nodes.getValue(node),
				new HandlerCallback<String>() {
					@Override
					public String run(NodeHandler handler, NodeContext context) {
						return handler.computeValueForChangedReferences(
								context, delta);
					}
				});
	}

	int getReferenceChangeDelay(Node node, Document document) {
		// With no handler the delay is 0.
		return invokeHandler(node, document, 0, new HandlerCallback<Integer>() {
			@Override
			public Integer run(NodeHandler handler, NodeContext context) {
				return handler.getReferenceChangeDelay(context);
			}
		}).intValue();
	}

	/**
	 * Lookup is allowed, so an unregistered node that matches a filter is still answered, though
	 * the handler found is not stored. A fresh context is built each call from the document's
	 * current tokens.
	 */
	private <T> T invokeHandler(Node node, Document document, T defaultResult,
			HandlerCallback<T> callback) {
		checkNotNull(node);
		checkNotNull(document);
		NodeHandler handler = getHandler(node, document, true);
		if (handler != null) {
			return callback.run(handler, getContext(node, document));
		} else {
			return defaultResult;
		}
	}
	
	private NodeHandler getHandler(Node node, Document document,
			boolean lookupIfUnknown) {
		assert node != null;
		assert document != null;
		assert isValidOwnerDocument(node, document);

		// unwrap shadow nodes
		if (node instanceof ShadowNode) {
			// The handler table holds the wrapped node, so a shadow is replaced by it before the
			// identity lookup; only the lookup uses the unwrapped node.
			node = ((ShadowNode) node).getNode();
		}
		
		// searches on a per node instance basis
		NodeHandler handler = getHandlers(document).get(node);

		// search for a handler only if it is explicitly required
		if (handler == null && lookupIfUnknown) {
			handler = lookupMatchingHandler(node);
		}
		return handler;
	}
	
	void changeClonedDeclarerNode(Node node, Document document, NodeChanger changer) {
		checkNotNull(node);
		checkNotNull(document);

		// The changer receives an editor that can rename the node and set its value, with the
		// document's tokens visible to it.
		changer.changeClonedDeclarerNode(getEditor(node, document));
	}
	
	/**
	 * Unlike registration, this declares directly: an existing declaration is not checked here and
	 * nothing is reported to the error handler.
	 */
	void declareToken(Node node, Document document, Token token, Scope scope) {
		checkNotNull(node);
		checkNotNull(document);
		checkNotNull(scope);
		assert isValidOwnerDocument(node, document);

		TokensBinding tokens = getTokens(document);
		TokensBinding targetTokens = getTargetTokens(tokens, scope);
		targetTokens.declare(token, node);
	}

	void undeclareToken(Document document, Token token, Scope scope) {
		checkNotNull(document);
		checkNotNull(scope);

		// Removes a declaration by token alone; the node that declared it is not needed.
		TokensBinding tokens = getTokens(document);
		TokensBinding targetTokens = getTargetTokens(tokens, scope);
		targetTokens.undeclare(token);
	}
	
	boolean isTokenDeclared(Document document, Token token) {
		checkNotNull(document);
		TokensBinding tokens = getTokens(document);
		return tokens.isDeclared(token);
	}

	Set<Token> getDeclaredTokens(Document document, TokenType type) {
		checkNotNull(document);
		TokensBinding tokens= getTokens(document);
		return tokens.getDeclaredTokens(type);
	}

	Node getTokenDeclarer(Document document, Token token) {
		checkNotNull(document);
		TokensBinding tokens = getTokens(document);
		return tokens.getDeclarer(token);
	}
	
	void addTokenReference(Node node, Document document, Token token) {
		checkNotNull(node);
		checkNotNull(document);
		assert isValidOwnerDocument(node, document);

		TokensBinding tokens = getTokens(document);
		tokens.addReference(token, node);
	}

	void removeTokenReference(Node node, Document document, Token token) {
		checkNotNull(node);
		checkNotNull(document);
		assert isValidOwnerDocument(node, document);

		TokensBinding tokens = getTokens(document);
		tokens.removeReference(token, node);
	}
	
	Set<Node> getTokenReferants(Document document, Token token) {
		checkNotNull(document);
		TokensBinding tokens = getTokens(document);
		// Returns only this document binding's own referants, as opposed to getReferants used on
		// the universe binding in commitUndeclaration.
		return tokens.getOwnReferants(token);
	}
	
	/**
	 * Repeated calls for the same document instance return the same manager.
	 */
	ChangeManager getChangeManger(Document document) {
		ChangeManager manager = managersByDocument.get(document);
		if (manager == null) {
			managersByDocument.put(document,
					manager = new ChangeManager(document, this));
		}
		return manager;
	}
	
	void applyChanges() {
		// Round one comes from the node changes; each further round feeds back what the previous
		// one produced, and the loop ends only when a round's union delta is empty.
		UnionTokenDelta<Document> universeDelta = applyDocumentChanges();
		while (!universeDelta.isEmpty()) {
			universeDelta = applyUniverseChanges(universeDelta);
		}
	}
	
	private UnionTokenDelta<Document> applyDocumentChanges() {
		// applies the pending node changes of each document and
		// collects the resulting deltas
		UnionTokenDelta.Builder<Document> builder = UnionTokenDelta.builder();
		for (Document document : managersByDocument.keySet()) {
			ChangeManager manager = managersByDocument.get(document);
			// Only managers with pending node changes contribute; the others add no entry to the
			// union.
			if (manager.hasNodeChanges()) {
				TokenDelta delta = manager.applyNodeChanges();
				builder.add(document, delta);
			}
		}
		return builder.build();
	}
	
	private UnionTokenDelta<Document> applyUniverseChanges(
			UnionTokenDelta<Document> universeDelta) {
		UnionTokenDelta.Builder<Document> builder = UnionTokenDelta.builder();
		for (Document document : managersByDocument.keySet()) {

			// Each document receives only the other documents' deltas. Example: if A and B both
			// changed, A is given B's delta and B is given A's, never its own.
			TokenDelta delta = universeDelta.partialExcluding(document);
			if (!delta.isEmpty()) {
				// delta made of the changes coming from the other documents
				ChangeManager manager = managersByDocument.get(document);
				// What a document changes while reacting becomes its entry in the next round.
				TokenDelta newDelta = manager.applyReferencesChanges(delta);
				builder.add(document, newDelta);
			}
		}
		// Changed and removed tokens lose their universe declaration only after every document has
		// processed this round's delta.
		for (Token changed : universeDelta.getChanged().keySet()) {
			commitUndeclaration(changed);
		}
		for (Token removed : universeDelta.getRemoved()) {
			commitUndeclaration(removed);
		}
		return builder.build();
	}
	
	private void commitUndeclaration(Token token) {
		// The null document selects the universe binding.
		TokensBinding tokens = getTokens(null);

		// Iterated over a copy, so removing references below doesn't alter the collection being
		// walked.
		List<Node> standingReferants = Lists
				.newArrayList(tokens.getReferants(token));
		for (Node referant : standingReferants) {
			Document document = referant.getDocument();
			if (document != null) {
				// only indicative references are dropped from the
				// containing document
				if (ReferenceType.INDICATIVE == getReferencesType(
						referant, document)) {
					getTokens(document).removeReference(token, referant);
				}
			} else {
				// detached referant: drops its reference from every
				// document binding
				for (TokensBinding childTokens : tokens.getChildren()) {
					childTokens.removeReference(token, referant);
				}
			}
		}
		// drops out the declaration
		tokens.undeclare(token);
	}
	
	private NodeContext getContext(Node node, Document document) {
		assert node != null;
		assert document != null;
		// Only checked by assertion: the node must be detached or belong to this document.
		assert isValidOwnerDocument(node, document);

		TokensBinding tokens = getTokens(document);
		return internalGetContext(node, tokens);
	}
	
	private Context internalGetContext(Node node, TokensBinding tokens) {
		assert node != null;
		assert tokens != null;
		// Each call builds a new context; the node's initial info is null when nothing was
		// captured for it.
		return new Context(node, initialInfos.get(node), tokens);
	}
	
	private NodeEditor getEditor(Node node, Document document) {
		assert node != null;
		assert document != null;
		assert isValidOwnerDocument(node, document);

		TokensBinding tokens = getTokens(document);
		// Same data as a context plus the setters of Editor.
		return new Editor(node, initialInfos.get(node), tokens);		
	}

	/**
	 * Adds a listener that is notified of node registrations and document
	 * changes.
	 * 
	 * @param listener
	 *            The listener to add.
	 */
	void addListener(Listener listener) {
		checkNotNull(listener);
		listeners.add(listener);
	}

	/**
	 * Removes the specified listener.
	 * 
	 * @param listener
	 *            The listener to remove.
	 */
	void removeListener(Listener listener) {
		checkNotNull(listener);
		listeners.remove(listener);
	}

	/**
	 * Only called from doPostRegister, once a node's references are recorded.
	 */
	void raiseNodeRegistered(Node node) {
		for (Listener listener : listeners) {
			listener.nodeRegistered(node);
		}
	}
	
	void raiseDocumentChanged(Document document) {
		for (Listener listener : listeners) {
			listener.documentChanged(document);
		}
	}
	
	/**
	 * A detached node counts as valid for any document.
	 */
	private boolean isValidOwnerDocument(Node node, Document document) {
		Document actualDocument = node.getDocument();
		if (actualDocument != null && actualDocument != document) {
			return false;
		}
		return true;
	}
	
	/**
	 * Creates the per-document table on first use; callers fill the returned map in place.
	 */
	private Map<Node, NodeHandler> getHandlers(Document document) {
		Map<Node, NodeHandler> map = handlersTable.get(document);
		if (map == null) {
			handlersTable.put(document, map = Maps.newIdentityHashMap());
		}
		return map;
	}
	
	private TokensBinding getTokens(Document document) {
		// tokens are bound to the document wrapped by a managed document
		if (document instanceof ManagedDocument) {
			document = ((ManagedDocument) document).node();
		}
		
		TokensBinding tokens = tokensByDocument.get(document);
		if (tokens == null) {
			// Example: the first call for some document finds nothing, creates the universe
			// binding under the null key through the recursive call, then a document binding with
			// the universe as parent.
			if (document == null) {
				tokens = new TokensBinding();
			} else {
				tokens = new TokensBinding(getTokens(null));
			}
			tokensByDocument.put(document, tokens);
		}
		return tokens;
	}
	
	private TokensBinding getTargetTokens(TokensBinding documentTokens, Scope scope) {
		switch (scope) {
		case DOCUMENT:
			return documentTokens;
		case UNIVERSE:
			// UNIVERSE declarations go to the parent binding, which getTokens always sets to the
			// universe binding.
			return documentTokens.getParent();
		default:
			return null;
		}		
	}
	
	/**
	 * Returns a string representation of this state, for diagnostic
	 * purposes.
	 * 
	 * @return a string representation of this state.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		
		s.append(String.format("TRANSFORM STATE%n"));
		
		// prints handlers
		s.append(String.format("Handled nodes: %d%n", handlersTable.size()));
		
		// prints tokens
		s.append(String.format("Tokens:%n"));
		for (Entry<Document, TokensBinding> entry : tokensByDocument.entrySet()) {
			String docName;
			if (entry.getKey() != null) {
				Element root = entry.getKey().getRootElement();
				// The document is named by its root element's id attribute, or else "@" followed
				// by its identity hash code.
				docName = MoreObjects.firstNonNull(
						root.attributeValue("id"),
						"@" + Integer.toString(
								System.identityHashCode(entry.getKey())));
			} else {
				// The null key is the universe binding.
				docName = "<universe>";
			}
			s.append(String.format(" of %s: %s%n", docName, entry.getValue()));
		}
		
		return s.toString();
	}
	
	// Nested types //////////////////////////////////////////////////////////

	interface Listener {
		void nodeRegistered(Node node);
		void documentChanged(Document document);
	}
	
	/**
	 * Read-only view of a node for handlers. getQName throws UnsupportedOperationException for
	 * node kinds that have no QName.
	 */
	private static class Info implements NodeInfo {

		final Node node;
		final Object initialInfo;

		Info(Node node, Object initialInfo) {
			assert node != null;
			this.node = node;
			this.initialInfo = initialInfo;
		}

		@Override
		public short getType() {
			return node.getNodeType();
		}

		@Override
		public QName getQName() {
			if (!Nodes.hasQName(node)) {
				throw new UnsupportedOperationException(
						"Node does not support a QName");
			}
			return Nodes.getQName(node);
		}

		@Override
		public Object getInitialInfo() {
			return initialInfo;
		}
	}
	
	/**
	 * Adds the node's value, its parent and the visible tokens to Info; the token queries return
	 * empty results when no binding is present.
	 */
	private static class Context extends Info implements NodeContext {

		final TokensBinding tokens;

		Context(Node node, Object initialInfo, TokensBinding tokens) {
			super(node, initialInfo);
			this.tokens = tokens;
		}

		@Override
		public String getValue() {
			if (!Nodes.hasValue(node)) {
				throw new UnsupportedOperationException(
						"Node does not support a value");
			}
			return Nodes.getValue(node);
		}

		@Override
		public boolean hasParent() {
			if (node.getParent() != null) {
				return true;
			}
			return false;
		}

		/**
		 * The parent accessors below throw when the node has no parent, so hasParent should be
		 * checked first.
		 */
		private Node internalGetParent() {
			Node parent = node.getParent();
			if (parent == null) {
				throw new UnsupportedOperationException("Node has no parent");
			}
			return parent;
		}

		@Override
		public short getParentType() {
			return internalGetParent().getNodeType();
		}

		@Override
		public QName getParentQName() {
			return Nodes.getQName(internalGetParent());
		}

		@Override
		public Collection<Token> getAvailableTokens() {
			if (tokens == null) {
				return ImmutableList.of();
			}
			return tokens.getDeclaredTokens();
		}

		@Override
		public Collection<Token> getAvailableTokens(TokenType type) {
			if (tokens == null) {
				return ImmutableList.of();
			}
			return tokens.getDeclaredTokens(type);
		}

		@Override
		public Iterable<NodeContext.TokenMatch> findAvailableTokens(
				TokenType type, String string) {
			checkNotNull(string);
			if (tokens == null) {
				return ImmutableList.of();
			}
			// The string must be non-null; matching is delegated to the binding's matcher for the
			// given token type.
			return tokens.getDeclaredTokensMatcher(type).find(string);
		}

		@Override
		public String toString() {
			// Prints the node type name followed by {uri}:name when the namespace has a URI, by
			// just the name when it doesn't, and by the type name alone for nodes without a QName.
			if (Nodes.hasQName(node)) {
				QName qname = getQName();
				Namespace ns = qname.getNamespace();
				if (!Strings.isNullOrEmpty(ns.getURI())) {
					return String.format("%s {%s}:%s", node.getNodeTypeName(),
							ns.getURI(), qname.getName());
				} else {
					return String.format("%s %s", node.getNodeTypeName(),
							qname.getName());
				}
			} else {
				return node.getNodeTypeName();
			}
		}
	}

	/**
	 * Context that may also rename the node and set its value; each setter first checks that the
	 * node kind supports it.
	 */
	private static final class Editor extends Context implements NodeEditor {

		Editor(Node node, Object initialInfo, TokensBinding tokens) {
			super(node, initialInfo, tokens);
		}

		@Override
		public void setQName(QName qName) {
			if (!Nodes.hasQName(node)) {
				throw new UnsupportedOperationException(
						"Node does not support a QName");
			}
			Nodes.setQName(node, qName);
		}

		@Override
		public void setValue(String value) {
			if (!Nodes.hasValue(node)) {
				throw new UnsupportedOperationException(
						"Node does not support a value");
			}
			Nodes.setValue(node, value);
		}
	}

	/**
	 * Carries one handler query; invokeHandler runs it with the handler and a fresh context, or
	 * skips it and returns the default.
	 */
	interface HandlerCallback<T> {
		T run(NodeHandler handler, NodeContext context);
	}
	
}
