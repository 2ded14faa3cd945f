package com.cyderex.commons.dom4j.transform;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.cyderex.commons.dom4j.Nodes;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.NodeFilter;

/**
 * The main entry point of the dom4j-based transformation API. Use one instance of
 * {@code Transformer} to perform several transformations over the same trees of
 * XML nodes.
 * 
 * <h3>Basic algorithm</h3>
 * Performing a transformation consists in iterating over a list of
 * {@linkplain #addStep(Step) steps}. For each step, the {@link Transformer}
 * looks for every node matched by some rule. Then, the rule transformations are
 * run on the matched nodes and the resulting changes are applied. When all the
 * steps have been applied, the {@link Transformer} cycle completes. An instance
 * can be reused to perform another transformation.
 * 
 * <h3>Error management</h3>
 * Trees being transformed may contain errors.
 * <p>
 * Before node registration and before each step, the
 * {@link #setErrorHandler(ErrorHandler) error handler} is notified of errors
 * anywhere in the tree roots of the {@link #transform(Iterable) transformation
 * input}.
 * 
 * <h3>Listeners</h3>
 * Listeners can be registered to be notified of important events that happen
 * while transforming trees.
 * 
 * 
 * @see TransformListener
 * @see ErrorHandler
 */
public class Transformer {

	/**
	 * Read once at class load. Only the exact, case-sensitive value "true" of the system property
	 * "<class name>.trace" enables tracing.
	 */
	private static final boolean TRACE = "true".equals(System.getProperty(Transformer.class.getName()
			+ ".trace")); //$NON-NLS-1$

	/**
	 * Never null, because the setter rejects null.
	 */
	private ErrorHandler errorHandler = new DefaultErrorHandler();
	private final ListenerDispatcher listeners = new ListenerDispatcher();
	/**
	 * Keyed by filter equality, so registering a second initializer under an equal filter replaces
	 * the first.
	 */
	private final Map<NodeFilter, NodeInitializer> nodeInitializers = Maps.newHashMap();
	private final Map<NodeFilter, NodeHandler> nodeHandlers = Maps.newHashMap();
	/**
	 * List order is run order. The same step may appear more than once because additions are not
	 * checked for duplicates.
	 */
	private final List<Step> steps = Lists.newArrayList();

	/**
	 * Instantiates a new {@link Transformer} with the default
	 * {@linkplain #setErrorHandler(ErrorHandler) error handler} and no
	 * {@linkplain #addListener(TransformListener) listener}.
	 * 
	 * @see #setErrorHandler(ErrorHandler)
	 * @see #addListener(TransformListener)
	 */
	public Transformer() {
		if (isTraceEnabled()) {
			// Default console trace listeners
			this.listeners.addListener(new TraceTransformListener());
		}
	}

	/**
	 * Sets an error handler to be notified when a transformation operation finds
	 * errors on the transformed documents.
	 * 
	 * @param errorHandler
	 *          the error handler
	 * 
	 * @see #transform(Node)
	 * @see #transform(Iterable)
	 */
	public void setErrorHandler(ErrorHandler errorHandler) {
		checkNotNull(errorHandler);

		this.errorHandler = errorHandler;

		// Keeps the dispatcher on the same handler that the transformation itself uses.
		this.listeners.setErrorHandler(errorHandler);
	}

	/**
	 * Adds a listener to be notified of the events of a transformation
	 * operation.
	 * 
	 * @param listener
	 *          the listener to register
	 * 
	 * @see #transform(Node)
	 * @see #transform(Iterable)
	 */
	public void addListener(TransformListener listener) {
		this.listeners.addListener(listener);
	}

	/**
	 * Removes a listener.
	 * 
	 * @param listener
	 *          the listener to remove
	 */
	public void removeListener(TransformListener listener) {
		this.listeners.removeListener(listener);
	}

	/**
	 * Adds an initializer for incoming nodes matching a filter.
	 * 
	 * @param filter
	 *          the node filter
	 * @param initializer
	 *          the initializer which will handle {@code filter}
	 */
	public void addNodeInitializer(NodeFilter filter, NodeInitializer initializer) {
		checkNotNull(filter);
		checkNotNull(initializer);

		this.nodeInitializers.put(filter, initializer);
	}

	/**
	 * Removes the initializer registered for a filter.
	 * 
	 * @param filter
	 *          the node filter
	 */
	public void removeNodeInitializer(NodeFilter filter) {
		checkNotNull(filter);

		this.nodeInitializers.remove(filter);
	}

	/**
	 * Adds a handler for incoming nodes matching a filter.
	 * 
	 * @param filter
	 *          the node filter
	 * @param handler
	 *          the handler which will handle {@code filter}
	 */
	public void addNodeHandler(NodeFilter filter, NodeHandler handler) {
		checkNotNull(filter);
		checkNotNull(handler);

		this.nodeHandlers.put(filter, handler);
	}

	/**
	 * Removes the handler registered for a filter.
	 * 
	 * @param filter
	 *          the node filter
	 */
	public void removeNodeHandler(NodeFilter filter) {
		checkNotNull(filter);

		this.nodeHandlers.remove(filter);
	}

	/**
	 * Appends a step to transform the managed documents.
	 * 
	 * @param step
	 *          the step to append
	 * 
	 * @see #addStepAfter(Step, Step)
	 * @see #addStepBefore(Step, Step)
	 * @see #addStepAt(int, Step)
	 */
	public void addStep(Step step) {
		checkNotNull(step);

		this.steps.add(step);
	}

	/**
	 * Inserts a step after some place in the transformation steps.
	 * 
	 * @param previous
	 *          the previous step which must already have been added
	 * @param step
	 *          the step to insert
	 * 
	 * @see #addStep(Step)
	 * 
	 * @throws NoSuchElementException
	 *           if {@code previous} is not a previously added step
	 */
	public void addStepAfter(Step previous, Step step) {
		checkNotNull(previous);
		checkNotNull(step);

		// With a step present several times, the new step goes after its last occurrence.
		int previousIndex = this.steps.lastIndexOf(previous);
		if (previousIndex < 0)
			throw new NoSuchElementException(String.format("Previous step not found: %s", previous)); //$NON-NLS-1$

		this.steps.add(previousIndex + 1, step);
	}

	/**
	 * Inserts a step before some place in the transformation steps.
	 * 
	 * @param next
	 *          the next step which must already have been added
	 * @param step
	 *          the step to insert
	 * 
	 * @see #addStep(Step)
	 * 
	 * @throws NoSuchElementException
	 *           if {@code next} is not a previously added step
	 */
	public void addStepBefore(Step next, Step step) {
		checkNotNull(next);
		checkNotNull(step);

		// With a step present several times, the new step goes before its last occurrence.
		int nextIndex = this.steps.lastIndexOf(next);
		if (nextIndex < 0)
			throw new NoSuchElementException(String.format("Next step not found: %s", next)); //$NON-NLS-1$

		this.steps.add(nextIndex, step);
	}

	/**
	 * Inserts a step in some place in the transformation steps.
	 * 
	 * @param index
	 *          the index for the step
	 * @param step
	 *          the step to insert
	 * 
	 * @see #addStep(Step)
	 * 
	 * @throws IndexOutOfBoundsException
	 *           if {@code index} is out of range (0 <= index <= size)
	 */
	public void addStepAt(int index, Step step) {
		checkNotNull(step);

		this.steps.add(index, step);
	}

	/**
	 * Removes a step.
	 * 
	 * @param step
	 *          the step to remove
	 */
	public void removeStep(Step step) {
		checkNotNull(step);

		// Removes only the first occurrence of a step added more than once.
		this.steps.remove(step);
	}

	/**
	 * Transforms a single node.
	 * 
	 * @param inputNode
	 *          the node to transform
	 * 
	 * @throws InvalidInputException
	 *           if some invalid input node is found
	 * 
	 * @see #transform(Iterable)
	 * @see #addListener(TransformListener)
	 * @see #setErrorHandler(ErrorHandler)
	 */
	public void transform(Node inputNode) throws InvalidInputException {
		// ImmutableList.of rejects null, so a null node throws NullPointerException here.
		transform(ImmutableList.of(inputNode));
	}

	/**
	 * Transforms some collection of document fragments, invoking transformation
	 * {@linkplain #addStep(Step) steps}.
	 * 
	 * @param inputNodes
	 *          the root document nodes for the transformation input
	 * 
	 * @throws InvalidInputException
	 *           if some invalid input node is found
	 * 
	 * @see #transform(Node)
	 * @see #addListener(TransformListener)
	 * @see #setErrorHandler(ErrorHandler)
	 */
	public void transform(Iterable<? extends Node> inputNodes) throws InvalidInputException {
		checkNotNull(inputNodes);

		// Runs before the empty-steps check, so input errors are reported even when there is
		// nothing to run.
		this.errorHandler.handleErrorsBeforeRegistration(inputNodes);

		// With no steps, nodes are not registered and no listener event fires.
		if (this.steps.isEmpty())
			return;

		// State is created per call, which is what lets one instance run several transformations.
		final TransformState state = new TransformState(this.nodeInitializers, this.nodeHandlers, this.errorHandler);
		final Context context = new Context(state, inputNodes);

		// Forwards node registrations and document changes from the state to the listeners, tagged
		// with this context.
		state.addListener(new ListenerAdapter(context));

		// Each nested try/finally guarantees that every begin event gets its matching end event,
		// even when registration or a step throws.
		this.listeners.begin(context);
		try {
			// Initialization
			this.listeners.beginRegistration(context);
			try {
				state.register(inputNodes);
			} finally {
				this.listeners.endRegistration(context);
			}

			// Steps
			this.listeners.beginSteps(context, Collections.unmodifiableList(this.steps));
			try {
				// Listeners only get an unmodifiable view. Changing the step list during this loop
				// would break the iteration.
				for (Step step : this.steps)
					runTransformStep(step, inputNodes, context);
			} finally {
				this.listeners.endSteps(context);
			}
		} finally {
			this.listeners.end(context);
		}
	}

	private void runTransformStep(Step step, Iterable<? extends Node> inputNodes, Context context)
			throws InvalidInputException {
		assert step != null;
		assert inputNodes != null;
		assert context != null;

		// Checked before every step because changes applied by earlier steps can introduce new
		// errors.
		this.errorHandler.handleErrorsBeforeStep(inputNodes);

		this.listeners.beginStep(context, step);
		try {

			Collection<Rule> rules = step.getRules();
			// The early return still fires endStep through the finally block, but no rule or apply
			// events fire.
			if (rules.isEmpty())
				return; // No rules

			// Apply transformations
			Multimap<Node, Rule> selectedRules = selectNodeRules(inputNodes, rules);
			this.listeners.beginRules(context, step, selectedRules);
			try {
				// Entries come in the order nodes were matched, which is a depth-first pre-order
				// walk of each root.
				for (Map.Entry<Node, Collection<Rule>> entry : selectedRules.asMap().entrySet())
					runTransformRules(entry.getKey(), entry.getValue(), context);
			} finally {
				this.listeners.endRules(context, step);
			}

			// Apply changes
			this.listeners.beginApply(context, step, selectedRules.keySet());
			try {
				context.state.applyChanges();
			} finally {
				this.listeners.endApply(context, step);
			}

		} finally {
			this.listeners.endStep(context, step);
		}
	}

	private void runTransformRules(Node node, Collection<Rule> rules, Context context) {
		assert node != null;
		assert rules != null;
		assert context.state != null;

		// Find document to transform
		Document document = node.getDocument();
		// A detached node is skipped silently, and no ranRule event fires for it.
		if (document == null)
			return; // Detached node. Not to be transformed.

		// Prepare delegated context and import node for transformation
		ChangeManager manager = context.state.getChangeManger(document);
		TransformationContext trContext = new ManagedTransformationContext(manager);
		// Rules work on the imported node, while listeners are told about the original node.
		Node trNode = trContext.importNode(node);

		// Run transformations
		for (Rule rule : rules) {
			NodeTransformation tr = rule.getTransformation();
			tr.transform(trNode, trContext);

			this.listeners.ranRule(context, node, rule);
		}
	}

	private Multimap<Node, Rule> selectNodeRules(Iterable<? extends Node> roots, Collection<Rule> rules) {
		assert roots != null;
		assert rules != null;

		// Group rules by filter
		Multimap<NodeFilter, Rule> rulesByFilter = indexRulesByFilter(rules);
		// Retain order for ordered transformation steps
		ImmutableMultimap.Builder<Node, Rule> builder = ImmutableMultimap.builder();

		for (Node root : roots)
			putMatchingNodeRules(root, rulesByFilter, builder);
		return builder.build();
	}

	/**
	 * Visits a node before its children. A rule listed under several filters that all match one
	 * node is added once per matching filter.
	 */
	private void putMatchingNodeRules(Node node, Multimap<NodeFilter, Rule> rulesByFilter,
			ImmutableMultimap.Builder<Node, Rule> foundRules) {
		assert node != null;
		assert rulesByFilter != null;
		assert foundRules != null;

		// Collect the rules whose filter matches the node
		for (Map.Entry<NodeFilter, Collection<Rule>> entry : rulesByFilter.asMap().entrySet()) {
			NodeFilter filter = entry.getKey();
			Collection<Rule> filterRules = entry.getValue();

			if (filter.matches(node))
				foundRules.putAll(node, filterRules);
		}

		// Recurse
		for (Iterator<Node> iter = Nodes.childrenIterator(node); iter.hasNext();)
			putMatchingNodeRules(iter.next(), rulesByFilter, foundRules);
	}

	private Multimap<NodeFilter, Rule> indexRulesByFilter(Collection<Rule> rules) {
		assert rules != null;

		// Index rules by filter
		ImmutableMultimap.Builder<NodeFilter, Rule> builder = ImmutableMultimap.builder();
		// Filter keys keep the order in which rules, and filters within a rule, first appear.
		for (Rule rule : rules) {
			for (NodeFilter filter : rule.getFilters())
				builder.put(filter, rule);
		}
		return builder.build();
	}

	/**
	 * Context shared by all listener events of one transform call. The document set is fixed at
	 * construction.
	 */
	private static final class Context implements TransformContext {

		private final TransformState state;
		private final Set<Document> documents;

		Context(TransformState state, Iterable<? extends Node> inputNodes) {
			assert state != null;
			assert inputNodes != null;

			this.state = state;

			ImmutableSet.Builder<Document> documents = ImmutableSet.builder();
			for (Node node : inputNodes)
				documents.add(node.getDocument());
			this.documents = documents.build();
		}

		@Override
		public String getId() {
			return this.state.getId();
		}

		@Override
		public Set<Document> getDocuments() {
			return this.documents;
		}

		@Override
		public boolean isTokenDeclared(Document document, Token token) {
			return this.state.isTokenDeclared(document, token);
		}

		@Override
		public Set<Token> getDeclaredTokens(Document document, TokenType type) {
			return this.state.getDeclaredTokens(document, type);
		}

		@Override
		public Node getTokenDeclarer(Document document, Token token) {
			return this.state.getTokenDeclarer(document, token);
		}

		@Override
		public Set<Node> getTokenReferants(Document document, Token token) {
			return this.state.getTokenReferants(document, token);
		}
	}

	/**
	 * Non-static so that it can reach the enclosing transformer's listeners.
	 */
	private final class ListenerAdapter implements TransformState.Listener {

		private final TransformContext context;

		private ListenerAdapter(TransformContext context) {
			assert context != null;

			this.context = context;
		}

		@Override
		public void nodeRegistered(Node node) {
			Transformer.this.listeners.nodeRegistered(this.context, node);
		}

		@Override
		public void documentChanged(Document document) {
			Transformer.this.listeners.documentChanged(this.context, document);
		}
	}

	static boolean isTraceEnabled() {
		return TRACE;
	}

	static void trace(String message, Object... args) {
		if (!TRACE)
			return;

		// The message is formatted first and then split on any line ending, so each line gets its
		// own prefix. For example, "a\nb" prints "[Transformer] a" and "[Transformer] b".
		for (String line : Splitter.onPattern("\r\n|\r|\n").split(String.format(message, args))) //$NON-NLS-1$
			System.out.println(String.format("[Transformer] %s", line)); //$NON-NLS-1$
	}
}
