/*
 * Wraps dom4j nodes, and the XPath, function and variable-context objects that can yield nodes, so
 * that code working under one ChangeManager only sees managed proxies. Incoming arguments are
 * unwrapped back to the real nodes after a check that they were wrapped under the same manager,
 * and outgoing results are wrapped again. Node proxies come from a static cache keyed weakly by
 * manager and then by raw node, so a node keeps one proxy per manager while that proxy is
 * reachable. createManagedNode picks the proxy class from the node type code, and the decorators
 * for XPath and jaxen contexts are inner classes bound to the node that created them.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Nodes;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.Text;
import org.dom4j.XPath;
import org.jaxen.Context;
import org.jaxen.FunctionCallException;
import org.jaxen.FunctionContext;
import org.jaxen.NamespaceContext;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;

/**
 * A wrapper for {@link Node} objects that will properly manage
 * data for transformations.
 * <p>
 * Managed nodes are cached per {@link ChangeManager}: the same {@link Node} is always wrapped with
 * the same proxy node when the same {@link ChangeManager} is used, and with a different proxy node
 * for every different {@link ChangeManager}.
 * <p>
 * The cache uses weak keys, so that {@link Node} instances are not unnecessarily
 * referenced if not needed anymore.
 */
abstract class AbstractManagedNode<T extends Node> {

	/**
	 * The real node that every call is delegated to; never null, since the constructor checks it.
	 */
	private final T node;
	
	/**
	 * Manager this proxy belongs to. The unwrap methods compare it by identity with the manager of
	 * incoming proxies, so objects wrapped under another manager are rejected.
	 */
	private final ChangeManager manager;

	protected AbstractManagedNode(T node, final ChangeManager manager) {
		// Both arguments are required; a null for either fails at once with NullPointerException.
		this.node = Preconditions.checkNotNull(node);
		this.manager = Preconditions.checkNotNull(manager);
	}
	
	protected final T node() { return node; }
	
	protected final ChangeManager manager() { return manager; }
	
	/**
	 * New names are built by the factory behind this node's own QName or its document root's
	 * QName, as found by getDocumentFactory.
	 */
	protected final QName createQName(String localName) {
		return getDocumentFactory().createQName(localName);
	}
	
	protected final QName createQName(String localName, Namespace namespace) {
		return getDocumentFactory().createQName(localName, namespace);
	}
	
	protected final QName createQName(String localName, String uri) {
		return getDocumentFactory().createQName(localName, uri);
	}

	/** Gets the document factory to use for this node. */
	private DocumentFactory getDocumentFactory() {
		// Prefers the factory of the node's own QName when Nodes reports one, otherwise falls back
		// to the QName of the document's root element. A node without a QName that has no
		// document, or whose document has no root, leaves the factory null, and the method throws
		// IllegalStateException.
		final DocumentFactory documentFactory;
		if (Nodes.hasQName(node)) {
			documentFactory = Nodes.getQName(node).getDocumentFactory();
		} else {
			final Document document = node.getDocument();
			final Element rootElement = document != null ? document.getRootElement() : null;
			documentFactory = rootElement != null ? rootElement.getQName().getDocumentFactory() : null;
		}
		if (documentFactory == null) {
			throw new IllegalStateException(new StringBuilder(
					"Cannot determine the document factory to use for node ").append(node).toString());
		} else {
			return documentFactory;
		}
	}

	/**
	 * Dispatches on runtime type. Anything not recognised, such as a String or Number, is returned
	 * unchanged. Unlike wrap, there is no Iterator or jaxen Function case here, so those pass
	 * through as they are.
	 */
	protected final Object unwrap(final Object object) {
		if (object == null) {
			return null;
		} else if (object instanceof Node) {
			return unwrap((Node) object, Node.class);
		} else if (object instanceof List) {
			return unwrap((List<?>) object);
		} else if (object instanceof XPath) {
			return unwrap((XPath) object);
		} else if (object instanceof FunctionContext) {
			return unwrap((FunctionContext) object);
		} else if (object instanceof VariableContext) {
			return unwrap((VariableContext) object);
		} else {
			return object;
		}
	}

	/**
	 * Returns a lazy view, not a copy. Each element is unwrapped only when read, so a foreign or
	 * unmanaged node in the list raises IllegalArgumentException at access time rather than here,
	 * and later changes to the source list show through.
	 */
	protected final List<?> unwrap(final List<?> objects) {
		if (objects == null) return null;
		return Lists.transform(objects, new Function<Object, Object>() {
			public Object apply(Object object) {
				return unwrap(object);
			}
		});
	}

	/**
	 * Only proxies from this same manager are accepted. A raw dom4j node is refused rather than
	 * passed on, so managed and unmanaged nodes cannot be mixed. The final cast throws
	 * ClassCastException if the wrapped node is not of the requested type.
	 */
	protected final <N extends Node> N unwrap(final N node, final Class<N> type) {
		if (node == null) {
			return null;
		} else if (!(node instanceof AbstractManagedNode)) {
			throw new IllegalArgumentException("Node is not managed by the transformer");
		} else {
			final AbstractManagedNode<?> managedNode = (AbstractManagedNode<?>) node;
			if (managedNode.manager != this.manager) {
				throw new IllegalArgumentException(
						"Node belongs to the context of a different transformation rule");
			}
			return type.cast(managedNode.node());
		}
	}

	/**
	 * The XPath, function-context and variable-context variants follow the same rules. Null stays
	 * null, only decorators created by an AbstractManagedNode are accepted, and the decorator's
	 * enclosing node must share this manager. A decorator made by one node can therefore be used
	 * by another node of the same manager.
	 */
	protected final XPath unwrap(final XPath xpath) {
		if (xpath == null) {
			return null;
		} else if (!(xpath instanceof AbstractManagedNode.ManagedXPath)) {
			throw new IllegalArgumentException("XPath is not managed by the transformer");
		} else {
			final ManagedXPath managedXpath = (ManagedXPath) xpath;
			if (managedXpath.enclosingNode().manager != this.manager) {
				throw new IllegalArgumentException(
						"XPath belongs to the context of a different transformation rule");
			}
			return managedXpath.xpath;
		}
	}

	protected final FunctionContext unwrap(final FunctionContext functionContext) {
		if (functionContext == null) {
			return null;
		} else if (!(functionContext instanceof AbstractManagedNode.ManagedFunctionContext)) {
			throw new IllegalArgumentException("Function context is not managed by the transformer");
		} else {
			final ManagedFunctionContext managedFunctionContext =
					(ManagedFunctionContext) functionContext;
			if (managedFunctionContext.enclosingNode().manager != this.manager) {
				throw new IllegalArgumentException(
						"Function context belongs to the context of a different transformation rule");
			}
			return managedFunctionContext.functionContext;
		}
	}

	protected final VariableContext unwrap(final VariableContext variableContext) {
		if (variableContext == null) {
			return null;
		} else if (!(variableContext instanceof AbstractManagedNode.ManagedVariableContext)) {
			throw new IllegalArgumentException("Function context is not managed by the transformer");
		} else {
			final ManagedVariableContext managedVariableContext =
					(ManagedVariableContext) variableContext;
			if (managedVariableContext.enclosingNode().manager != this.manager) {
				throw new IllegalArgumentException(
						"Function context belongs to the context of a different transformation rule");
			}
			return managedVariableContext.variableContext;
		}
	}

	/**
	 * Mirrors unwrap for values leaving the proxy, and also wraps Iterator and jaxen Function
	 * values. Strings, numbers and booleans from XPath evaluation are returned as they are.
	 */
	protected final Object wrap(final Object object) {
		if (object == null) {
			return null;
		} else if (object instanceof Node) {
			return wrap((Node) object);
		} else if (object instanceof List) {
			return wrap((List<?>) object);
		} else if (object instanceof Iterator) {
			return wrap((Iterator<?>) object);
		} else if (object instanceof XPath) {
			return wrap((XPath) object);
		} else if (object instanceof FunctionContext) {
			return wrap((FunctionContext) object);
		} else if (object instanceof org.jaxen.Function) {
			return wrap((org.jaxen.Function) object);
		} else if (object instanceof VariableContext) {
			return wrap((VariableContext) object);
		} else {
			return object;
		}
	}

	/**
	 * A lazy view like the unwrap variant. Each read goes through getManagedNode, so reading the
	 * same node twice yields the same proxy as long as that proxy is still reachable.
	 */
	protected final List<?> wrap(final List<?> objects) {
		if (objects == null) return null;
		return Lists.transform(objects, new Function<Object, Object>() {
			public Object apply(Object object) {
				return wrap(object);
			}
		});
	}
	
	/**
	 * Also lazy: elements are wrapped one at a time as the iterator advances, and remove is
	 * delegated to the source iterator.
	 */
	protected final Iterator<?> wrap(final Iterator<?> objects) {
		if (objects == null) return null;
		return Iterators.transform(objects, new Function<Object, Object>() {
			public Object apply(Object object) {
				return wrap(object);
			}
		});
	}

	/**
	 * Wrapping an already managed node is an error rather than a no-op, which catches double
	 * wrapping. A raw node gets the cached proxy for this manager.
	 */
	protected final <N extends Node> N wrap(final N node) {
		if (node == null) {
			return null;
		} else if (node instanceof AbstractManagedNode) {
			throw new IllegalArgumentException("Node is already managed");
		} else {
			return getManagedNode(node, this.manager);
		}
	}

	protected final XPath wrap(final XPath xpath) {
		if (xpath == null) {
			return null;
		} else if (xpath instanceof AbstractManagedNode.ManagedXPath) {
			throw new IllegalArgumentException("XPath is already managed");
		} else {
			// Creates a new decorator on each call, bound to this node through the inner-class
			// reference. Its equals treats two decorators over equal XPaths as equal only when
			// they share that enclosing node.
			return new ManagedXPath(xpath);
		}
	}

	protected final FunctionContext wrap(final FunctionContext functionContext) {
		if (functionContext == null) {
			return null;
		} else if (functionContext instanceof AbstractManagedNode.ManagedFunctionContext) {
			throw new IllegalArgumentException("Function context is already managed");
		} else {
			return new ManagedFunctionContext(functionContext);
		}
	}

	protected final org.jaxen.Function wrap(final org.jaxen.Function function) {
		if (function == null) {
			return null;
		} else if (function instanceof AbstractManagedNode.ManagedFunction) {
			throw new IllegalArgumentException("Function already managed");
		} else {
			return new ManagedFunction(function);
		}
	}

	protected final VariableContext wrap(final VariableContext variableContext) {
		if (variableContext == null) {
			return null;
		} else if (variableContext instanceof AbstractManagedNode.ManagedVariableContext) {
			throw new IllegalArgumentException("Variable context is already managed");
		} else {
			return new ManagedVariableContext(variableContext);
		}
	}
	
	
	@Override
	public String toString() {
		return node.toString();
	}
	
	// managed node cache
	
	private static final Map<ChangeManager, Map<Node, WeakReference<Node>>> CACHE =
			new WeakHashMap<ChangeManager, Map<Node, WeakReference<Node>>>();
	
	/**
	 * The outer map is weakly keyed by manager and the inner map weakly keyed by raw node, with
	 * values held through WeakReference. The proxy keeps a strong reference to its raw node, so a
	 * strongly held value would keep its own key alive. With the weak reference, the entry can
	 * clear once nobody holds the proxy, and a later call builds a new one.
	 */
	@SuppressWarnings("unchecked")
	static <N extends Node> N getManagedNode(N node, ChangeManager manager) {
		Preconditions.checkNotNull(node);
		Preconditions.checkNotNull(manager);
		Preconditions.checkArgument(!(node instanceof AbstractManagedNode), "Node is already managed");
		if (node instanceof AbstractManagedNode) {
			AbstractManagedNode<?> managedNode = (AbstractManagedNode<?>) node;
			if (managedNode.manager != manager) {
				throw new IllegalArgumentException(
						"Node is already managed in the context of a different transformation rule");
			}
			return node;
		}
		// Creates the per-manager map the first time that manager is seen.
		Map<Node, WeakReference<Node>> nodesMap = CACHE.get(manager);
		if (nodesMap == null) {
			CACHE.put(manager, nodesMap = new WeakHashMap<Node, WeakReference<Node>>());
		}
		final WeakReference<Node> managedRef = nodesMap.get(node);
		// A missing entry and a cleared reference are handled the same way: a fresh proxy is built
		// and stored. For example, two calls with the same element and manager return the
		// identical proxy if the first result is still referenced. If that proxy was collected in
		// between, the second call gets a new one.
		N managedNode = managedRef != null ? (N) managedRef.get() : null;
		if (managedNode == null) {
			managedNode = createManagedNode(node, manager);
			nodesMap.put(node, new WeakReference<Node>(managedNode));
		}
		return managedNode;
	}
	
	@SuppressWarnings("unchecked")
	private static <N extends Node> N createManagedNode(N node, ChangeManager manager) {
		assert node != null;
		assert manager != null;
		assert !(node instanceof AbstractManagedNode);
		Node managedNode;
		// Each case casts the raw node to the dom4j interface matching its type code before
		// handing it to the proxy constructor.
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE: 
				managedNode = new ManagedElement((Element) node, manager);
				break;
			case Node.ATTRIBUTE_NODE: 
				managedNode = new ManagedAttribute((Attribute) node, manager);
				break;
			case Node.CDATA_SECTION_NODE: 
				managedNode = new ManagedCDATA((CDATA) node, manager);
				break;
			case Node.TEXT_NODE: 
				managedNode = new ManagedText((Text) node, manager);
				break;
			case Node.COMMENT_NODE: 
				managedNode = new ManagedComment((Comment) node, manager);
				break;
			case Node.PROCESSING_INSTRUCTION_NODE: 
				managedNode = new ManagedProcessingInstruction((ProcessingInstruction) node, manager);
				break;
			case Node.ENTITY_REFERENCE_NODE: 
				managedNode = new ManagedEntity((Entity) node, manager);
				break;
			case Node.DOCUMENT_NODE: 
				managedNode = new ManagedDocument((Document) node, manager);
				break;
			case Node.DOCUMENT_TYPE_NODE: 
				managedNode = new ManagedDocumentType((DocumentType) node, manager);
				break;
			// Type codes without a case here, for example namespace nodes, are refused with
			// IllegalArgumentException.
			default:
				throw new IllegalArgumentException("Unknown node type: " + node.getClass());
		}
		return (N) managedNode;
	}	
	
	
	// Managed XPath implementation 

	/** XPath decorator that unwraps managed arguments and wraps the results as managed objects. */
	private final class ManagedXPath implements XPath {

		/**
		 * The raw XPath. Every call delegates to it, with unwrap applied to inputs and wrap
		 * applied to outputs that can carry nodes.
		 */
		private final XPath xpath;

		private ManagedXPath(final XPath xpath) {
			assert xpath != null;
			this.xpath = xpath;
		}

		/**
		 * Used by unwrap to reach the owning node's manager, and by equals to compare owners by
		 * identity.
		 */
		private AbstractManagedNode<?> enclosingNode() {
			return AbstractManagedNode.this;
		}

		public String getText() {
			return xpath.getText();
		}

		public boolean matches(Node node) {
			// Rejects nodes from another manager before matching against the raw tree.
			node = AbstractManagedNode.this.unwrap(node, Node.class);
			return xpath.matches(node);
		}

		public Object evaluate(Object context) {
			// The context may be a single node, a list of nodes or some other value, and unwrap
			// converts each form. The result may be a node, a node list or a plain value, and it
			// is wrapped back accordingly.
			context = AbstractManagedNode.this.unwrap(context);
			return AbstractManagedNode.this.wrap(xpath.evaluate(context));
		}

		public Object selectObject(Object context) {
			context = AbstractManagedNode.this.unwrap(context);
			return AbstractManagedNode.this.wrap(xpath.selectObject(context));
		}

		public List selectNodes(Object context) {
			context = AbstractManagedNode.this.unwrap(context);
			return AbstractManagedNode.this.wrap(xpath.selectNodes(context));
		}

		public List selectNodes(Object context, XPath sortXPath) {
			context = AbstractManagedNode.this.unwrap(context);
			sortXPath = AbstractManagedNode.this.unwrap(sortXPath);
			return AbstractManagedNode.this.wrap(xpath.selectNodes(context, sortXPath));
		}

		public List selectNodes(Object context, XPath sortXPath, boolean distinct) {
			context = AbstractManagedNode.this.unwrap(context);
			sortXPath = AbstractManagedNode.this.unwrap(sortXPath);
			return AbstractManagedNode.this.wrap(xpath.selectNodes(context, sortXPath, distinct));
		}

		public Node selectSingleNode(Object context) {
			context = AbstractManagedNode.this.unwrap(context);
			return AbstractManagedNode.this.wrap(xpath.selectSingleNode(context));
		}

		public String valueOf(Object context) {
			context = AbstractManagedNode.this.unwrap(context);
			// String, number and boolean results hold no nodes, so they are returned without
			// wrapping.
			return xpath.valueOf(context);
		}

		public Number numberValueOf(Object context) {
			context = AbstractManagedNode.this.unwrap(context);
			return xpath.numberValueOf(context);
		}

		public boolean booleanValueOf(Object context) {
			context = AbstractManagedNode.this.unwrap(context);
			return xpath.booleanValueOf(context);
		}

		@SuppressWarnings("unchecked")
		public void sort(List list) {
			// The unwrapped view is copied into an ArrayList because a transformed view cannot be
			// sorted in place. The caller's list is then cleared and refilled with proxies
			// obtained through the cache, so the list passed in must be modifiable.
			List unwrapped = Lists.newArrayList(AbstractManagedNode.this.unwrap(list));
			xpath.sort(unwrapped);
			list.clear();
			list.addAll(AbstractManagedNode.this.wrap(unwrapped));
		}

		@SuppressWarnings("unchecked")
		public void sort(List list, boolean distinct) {
			List unwrapped = Lists.newArrayList(AbstractManagedNode.this.unwrap(list));
			xpath.sort(unwrapped, distinct);
			list.clear();
			list.addAll(AbstractManagedNode.this.wrap(unwrapped));
		}

		public FunctionContext getFunctionContext() {
			// Returns a new decorator on each call around the raw function context, so functions
			// it resolves also give managed results.
			return wrap(xpath.getFunctionContext());
		}

		public void setFunctionContext(FunctionContext functionContext) {
			functionContext = AbstractManagedNode.this.unwrap(functionContext);
			xpath.setFunctionContext(functionContext);
		}

		public NamespaceContext getNamespaceContext() {
			// Namespace settings carry prefixes and URIs rather than nodes, so they pass straight
			// through in both directions.
			return xpath.getNamespaceContext();
		}

		public void setNamespaceContext(NamespaceContext namespaceContext) {
			xpath.setNamespaceContext(namespaceContext);
		}

		public void setNamespaceURIs(Map map) {
			xpath.setNamespaceURIs(map);
		}

		public VariableContext getVariableContext() {
			return wrap(xpath.getVariableContext());
		}

		public void setVariableContext(VariableContext variableContext) {
			variableContext = AbstractManagedNode.this.unwrap(variableContext);
			xpath.setVariableContext(variableContext);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof AbstractManagedNode.ManagedXPath)) {
				return false;
			} else {
				final ManagedXPath that = (ManagedXPath) obj;
				// Equality needs the same enclosing node, compared by identity, plus equal raw
				// XPaths. hashCode uses only the raw XPath, which stays consistent because equal
				// decorators always have equal raw XPaths.
				return this.enclosingNode() == that.enclosingNode() && this.xpath.equals(that.xpath);
			}
		}

		@Override
		public int hashCode() {
			return this.xpath.hashCode();
		}

		@Override
		public String toString() {
			return this.xpath.toString();
		}
	}

	// Managed function context implementation

	/** Function context decorator that wraps the resolved functions as managed functions. */
	private final class ManagedFunctionContext implements FunctionContext {

		private final FunctionContext functionContext;

		private ManagedFunctionContext(final FunctionContext functionContext) {
			assert functionContext != null;
			this.functionContext = functionContext;
		}

		private AbstractManagedNode<?> enclosingNode() {
			return AbstractManagedNode.this;
		}

		public org.jaxen.Function getFunction(String namespaceURI, String prefix, String localName) throws UnresolvableException {
			// Functions resolved through the raw context are wrapped, so their results reach the
			// caller as proxies.
			return AbstractManagedNode.this.wrap(functionContext.getFunction(
					namespaceURI, prefix, localName));
		}


		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof AbstractManagedNode.ManagedFunctionContext)) {
				return false;
			} else {
				final ManagedFunctionContext that = (ManagedFunctionContext) obj;
				return this.enclosingNode() == that.enclosingNode()
						&& this.functionContext.equals(that.functionContext);
			}
		}

		@Override
		public int hashCode() {
			return this.functionContext.hashCode();
		}

		@Override
		public String toString() {
			return this.functionContext.toString();
		}
	}

	// Managed function implementation

	/** Function decorator that wraps the function results as managed objects. */
	private final class ManagedFunction implements org.jaxen.Function {

		private final org.jaxen.Function function;

		private ManagedFunction(final org.jaxen.Function function) {
			assert function != null;
			this.function = function;
		}

		private AbstractManagedNode<?> enclosingNode() {
			return AbstractManagedNode.this;
		}

		public Object call(Context context, List args) throws FunctionCallException {
			// The context and arguments reach the raw function as given; only the return value is
			// wrapped.
			return AbstractManagedNode.this.wrap(function.call(context, args));
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof AbstractManagedNode.ManagedFunction)) {
				return false;
			} else {
				final ManagedFunction that = (ManagedFunction) obj;
				return this.enclosingNode() == that.enclosingNode() && this.function.equals(that.function);
			}
		}

		@Override
		public int hashCode() {
			return this.function.hashCode();
		}

		@Override
		public String toString() {
			return this.function.toString();
		}
	}

	// Managed variable context implementation

	/** Variable context decorator that wraps the variable values as managed objects. */
	private final class ManagedVariableContext implements VariableContext {

		private final VariableContext variableContext;

		private ManagedVariableContext(final VariableContext variableContext) {
			assert variableContext != null;
			this.variableContext = variableContext;
		}
		
		private AbstractManagedNode<?> enclosingNode() {
			return AbstractManagedNode.this;
		}

		public Object getVariableValue(String namespaceURI, String prefix, String localName) throws UnresolvableException {
			// A variable value that is a node, list or iterator comes back wrapped; strings and
			// numbers pass through unchanged.
			return AbstractManagedNode.this.wrap(variableContext.getVariableValue(namespaceURI, prefix, localName));
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof AbstractManagedNode.ManagedVariableContext)) {
				return false;
			} else {
				final ManagedVariableContext that = (ManagedVariableContext) obj;
				return this.enclosingNode() == that.enclosingNode()
						&& this.variableContext.equals(that.variableContext);
			}
		}

		@Override
		public int hashCode() {
			return this.variableContext.hashCode();
		}

		@Override
		public String toString() {
			return this.variableContext.toString();
		}
	}

}
