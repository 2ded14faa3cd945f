package com.cyderex.commons.dom4j.transform;

import com.cyderex.commons.dom4j.Nodes;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.InvalidXPathException;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.Text;
import org.dom4j.Visitor;
import org.dom4j.XPath;

/**
 * A managed node. This class adds methods to detect the changes to the target
 * node. It also ensures that the {@link Node} instances returned by the target
 * node are encapsulated as managed nodes.
 * 
 * @param <T>
 *            The node type.
 */
abstract class ManagedNode<T extends Node> extends AbstractManagedNode<T> implements
		Node, Cloneable {

	/**
	 * Encapsulates the specified node such that its changes can be managed.
	 * 
	 * @param node
	 *            The node to wrap.
	 * @param manager
	 *            The change manager.
	 */
	protected ManagedNode(T node, ChangeManager manager) {
		super(node, manager);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#supportsParent()
	 */
	public boolean supportsParent() {
		return this.node().supportsParent();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getParent()
	 */
	public Element getParent() {
		// The parent is wrapped so that changes made through it are tracked as well.
		return this.wrap(this.node().getParent());
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#setParent(org.dom4j.Element)
	 */
	public void setParent(Element parent) {
		// The new parent is unwrapped before use, and the old parent is read before setParent
		// replaces it.
		parent = this.unwrap(parent, Element.class);
		Element oldParent = this.node().getParent();
		this.node().setParent(parent);
		this.manager().recordChangedParent(this.node(), oldParent);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getDocument()
	 */
	public Document getDocument() {
		return this.wrap(this.node().getDocument());
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#setDocument(org.dom4j.Document)
	 */
	public void setDocument(Document document) {
		// Always throws, because the manager tracks a single document.
		throw new UnsupportedOperationException(
				"Nodes managed by a transformation rule cannot be moved to "
				+ "other documents");
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#isReadOnly()
	 */
	public boolean isReadOnly() {
		return this.node().isReadOnly();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#hasContent()
	 */
	public boolean hasContent() {
		return this.node().hasContent();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getName()
	 */
	public String getName() {
		return this.node().getName();
	}
	
	/* (non-Javadoc)
	 * @see org.dom4j.Node#setName(java.lang.String)
	 */
	public void setName(String name) {
		// Nodes without a QName ignore the rename and nothing is recorded.
		if (!Nodes.hasQName(this.node())) {
			return;
		}
		// Only the local name changes, and the old namespace is kept. For example, p:a renamed to
		// "b" stays in p's namespace.
		QName oldName = Nodes.getQName(this.node());
		this.manager().updateNodeName(this.node(), 
				this.createQName(name, oldName.getNamespace()));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getText()
	 */
	public String getText() {
		return this.node().getText();
	}
	
	/* (non-Javadoc)
	 * @see org.dom4j.Node#setText(java.lang.String)
	 */
	public void setText(String text) {
		// A value change goes through the manager so it is recorded.
		this.manager().updateNodeValue(this.node(), text);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getStringValue()
	 */
	public String getStringValue() {
		return this.node().getStringValue();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getPath()
	 */
	public String getPath() {
		return this.node().getPath();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getPath(org.dom4j.Element)
	 */
	public String getPath(Element context) {
		// The context is unwrapped because the target computes paths against raw nodes.
		context = this.unwrap(context, Element.class);
		return this.node().getPath(context);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getUniquePath()
	 */
	public String getUniquePath() {
		return this.node().getUniquePath();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getUniquePath(org.dom4j.Element)
	 */
	public String getUniquePath(Element context) {
		context = this.unwrap(context, Element.class);
		return this.node().getUniquePath(context);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#asXML()
	 */
	public String asXML() {
		return this.node().asXML();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#write(java.io.Writer)
	 */
	public void write(Writer writer) throws IOException {
		this.node().write(writer);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getNodeType()
	 */
	public short getNodeType() {
		return this.node().getNodeType();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#getNodeTypeName()
	 */
	public String getNodeTypeName() {
		return this.node().getNodeTypeName();
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#detach()
	 */
	public Node detach() {
		// A root element cannot be detached; every other node records its detachment.
		if (this.node() instanceof Element && 
				((Element) this.node()).isRootElement()) {
			throw new UnsupportedOperationException(
					"Root elements of documents managed in the context of a "
					+ "tranformation rule cannot be detached");
		}
		// The old parent must be read before detach, which clears it.
		Element oldParent = this.node().getParent();
		this.node().detach();
		this.manager().recordChangedParent(this.node(), oldParent);
		// Returns this wrapper rather than the raw node, so later changes are still tracked.
		return this;
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#selectNodes(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public List selectNodes(String xpathExpression) {
		// Every node in the XPath result is handed back wrapped.
		return this.wrap(this.node().selectNodes(xpathExpression));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#selectObject(java.lang.String)
	 */
	public Object selectObject(String xpathExpression) {
		return this.wrap(this.node().selectObject(xpathExpression));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#selectNodes(java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public List selectNodes(String xpathExpression, 
			String comparisonXPathExpression) {
		return this.wrap(this.node().selectNodes(xpathExpression, 
				comparisonXPathExpression));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#selectNodes(java.lang.String, java.lang.String, 
	 *  boolean)
	 */
	@SuppressWarnings("unchecked")
	public List selectNodes(String xpathExpression, 
			String comparisonXPathExpression,
			boolean removeDuplicates) {
		return this.wrap(this.node().selectNodes(xpathExpression,
				comparisonXPathExpression, removeDuplicates));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#selectSingleNode(java.lang.String)
	 */
	public Node selectSingleNode(String xpathExpression) {
		return this.wrap(this.node().selectSingleNode(xpathExpression));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#valueOf(java.lang.String)
	 */
	public String valueOf(String xpathExpression) {
		return this.node().valueOf(xpathExpression);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#numberValueOf(java.lang.String)
	 */
	public Number numberValueOf(String xpathExpression) {
		return this.node().numberValueOf(xpathExpression);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#matches(java.lang.String)
	 */
	public boolean matches(String xpathExpression) {
		return this.node().matches(xpathExpression);
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#createXPath(java.lang.String)
	 */
	public XPath createXPath(String xpathExpression) 
			throws InvalidXPathException {
		// The XPath object is wrapped as well.
		return this.wrap(this.node().createXPath(xpathExpression));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#asXPathResult(org.dom4j.Element)
	 */
	public Node asXPathResult(Element parent) {
		parent = this.unwrap(parent, Element.class);
		return this.wrap(this.node().asXPathResult(parent));
	}

	/* (non-Javadoc)
	 * @see org.dom4j.Node#accept(org.dom4j.Visitor)
	 */
	public void accept(Visitor visitor) {
		// The visitor is wrapped so that it only ever sees managed nodes.
		this.node().accept(new ManagedVisitor(visitor));
	}
	
	/* (non-Javadoc)
	 * @see org.dom4j.Node#clone()
	 */
	public Object clone() {
		// The clone is wrapped under the same manager.
		return this.wrap(this.node().clone());
	}
	
	/**
	 * A wrapper visitor which wraps all arguments of visitor function into a
	 * managed node instance.
	 * 
	 */
	private final class ManagedVisitor implements Visitor {

		/** The wrapped visitor. */
		private final Visitor visitor;

		/**
		 * Returns an instance of this class which wraps the specified visitor.
		 * 
		 * @param visitor
		 *            The wrapped visitor.
		 */
		private ManagedVisitor(Visitor visitor) {
			// Forwards each visit to the wrapped visitor with the node wrapped first.
			this.visitor = visitor;
		}

		/* (non-Javadoc)
		 * @see org.dom4j.Visitor#visit(org.dom4j.Document)
		 */
		public void visit(Document document) {
			this.visitor.visit(ManagedNode.this.wrap(document));
		}

		/* (non-Javadoc)
		 * @see org.dom4j.Visitor#visit(org.dom4j.DocumentType)
		 */
		public void visit(DocumentType documentType) {
			this.visitor.visit(ManagedNode.this.wrap(documentType));
		}

		/* (non-Javadoc)
		 * @see org.dom4j.Visitor#visit(org.dom4j.Element)
		 */
		public void visit(Element node) {
			this.visitor.visit(ManagedNode.this.wrap(node));
		}

		/* (non-Javadoc)
		 * @see org.dom4j.Visitor#visit(org.dom4j.Attribute)
		 */
		public void visit(Attribute node) {
			this.visitor.visit(ManagedNode.this.wrap(node));
		}

		/* (non-Javadoc)
		 * @see org.dom4j.Visitor#visit(org.dom4j.CDATA)
		 */
		public void visit(CDATA node) {
			this.visitor.visit(ManagedNode.this.wrap(node));
		}

		/* (non-Javadoc)
		 * @see org.dom4j.Visitor#visit(org.dom4j.Comment)
		 */
		public void visit(Comment node) {
			this.visitor.visit(ManagedNode.this.wrap(node));
		}

		/* (non-Javadoc)
		 * @see org.dom4j.Visitor#visit(org.dom4j.Entity)
		 */
		public void visit(Entity node) {
			this.visitor.visit(ManagedNode.this.wrap(node));
		}

		/* (non-Javadoc)
		 * @see org.dom4j.Visitor#visit(org.dom4j.Namespace)
		 */
		public void visit(Namespace namespace) {
			// Namespaces are passed through unwrapped, as elsewhere in these classes.
			this.visitor.visit(namespace);
		}

		/* (non-Javadoc)
		 * @see org.dom4j.Visitor#visit(org.dom4j.ProcessingInstruction)
		 */
		public void visit(ProcessingInstruction node) {
			this.visitor.visit(ManagedNode.this.wrap(node));
		}

		/* (non-Javadoc)
		 * @see org.dom4j.Visitor#visit(org.dom4j.Text)
		 */
		public void visit(Text node) {
			this.visitor.visit(ManagedNode.this.wrap(node));
		}

	}

}
