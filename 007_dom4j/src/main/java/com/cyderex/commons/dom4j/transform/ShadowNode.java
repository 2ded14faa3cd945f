package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.Visitor;
import org.dom4j.XPath;

/**
 * Base of all shadows. It tracks the parent: reads report the parent from before the first change
 * through this wrapper. Path, XPath, serialization and visitor calls throw
 * UnsupportedOperationException.
 */
class ShadowNode<T extends Node> extends AbstractShadowNode<T>
		implements Node, Cloneable {

	ShadowNode(T node) {
		super(node);
	}

	private Element originalParent = null;

	/**
	 * @see Node#supportsParent()
	 */
	@Override
	public boolean supportsParent() {
		// A recorded parent means the node had one, so this answers true without asking the
		// wrapped node.
		if (this.originalParent != null) {
			return true;
		}
		return getNode().supportsParent();
	}

	/**
	 * @see Node#getParent()
	 */
	@Override
	public Element getParent() {

		// Returns the parent from before the first change until the change is accepted or the
		// original parent is set again.
		if (this.originalParent != null) {
			// The parent has been modified
			return toExternal(this.originalParent);
		}
		return getNode().getParent();
	}

	/**
	 * @see Node#setParent(Element)
	 */
	@Override
	public void setParent(final Element parent) {

		if (this.originalParent != null) {
			// Parents are compared by identity, not equals. Setting the recorded parent again
			// clears the record.
			if (parent == toExternal(this.originalParent)) {
				this.originalParent = null;
			}
		} else {
			// Only the first real change records an original. Later moves keep it, and setting the
			// current parent again records nothing.
			final Element currentParent = getNode().getParent();
			if (parent != currentParent) {
				this.originalParent = toInternal(currentParent);
			}
		}

		// The wrapped node is moved in every case, whatever happened to the record.
		getNode().setParent(parent);
	}

	/**
	 * @see Node#getDocument()
	 */
	@Override
	public Document getDocument() {
		// The document is not shadowed and reflects the wrapped node's current position.
		return getNode().getDocument();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#setDocument(Document)
	 */
	@Override
	public void setDocument(final Document document) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Node#isReadOnly()
	 */
	@Override
	public boolean isReadOnly() {
		return getNode().isReadOnly();
	}

	/**
	 * @see Node#hasContent()
	 */
	@Override
	public boolean hasContent() {
		return getNode().hasContent();
	}

	/**
	 * @see Node#getName()
	 */
	@Override
	public String getName() {
		// Reports the current name. ShadowAttribute overrides this to report the recorded
		// original.
		return getNode().getName();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#setName(String)
	 */
	public void setName(final String name) {
		// Throws unless a subclass overrides it. ShadowAttribute does, and ShadowElement renames
		// through setQName instead.
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#getText()
	 */
	@Override
	public String getText() {
		// Overridden by ShadowCharacterData and ShadowAttribute, which track text and values.
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#setText(String)
	 */
	public void setText(final String text) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#getStringValue()
	 */
	@Override
	public String getStringValue() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#getPath()
	 */
	@Override
	public String getPath() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#getPath(Element)
	 */
	@Override
	public String getPath(Element context) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#getUniquePath()
	 */
	@Override
	public String getUniquePath() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#getUniquePath(Element)
	 */
	@Override
	public String getUniquePath(Element context) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#asXML()
	 */
	@Override
	public String asXML() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#write(Writer)
	 */
	@Override
	public void write(final Writer writer) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Node#getNodeType()
	 */
	@Override
	public short getNodeType() {
		return getNode().getNodeType();
	}

	/**
	 * @see Node#getNodeTypeName()
	 */
	@Override
	public String getNodeTypeName() {
		return getNode().getNodeTypeName();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#detach()
	 */
	@Override
	public Node detach() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#selectNodes(String)
	 */
	@Override
	public List selectNodes(String xpathExpression) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#selectObject(String)
	 */
	@Override
	public Object selectObject(String xpathExpression) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#selectNodes(String, String)
	 */
	@Override
	public List selectNodes(String xpathExpression, String comparisonXPathExpression) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#selectNodes(String, String, boolean)
	 */
	@Override
	public List selectNodes(String xpathExpression, String comparisonXPathExpression, boolean removeDuplicates) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#selectSingleNode(String)
	 */
	@Override
	public Node selectSingleNode(String xpathExpression) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#valueOf(String)
	 */
	@Override
	public String valueOf(String xpathExpression) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#numberValueOf(String)
	 */
	@Override
	public Number numberValueOf(String xpathExpression) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#matches(String)
	 */
	@Override
	public boolean matches(String xpathExpression) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#createXPath(String)
	 */
	@Override
	public XPath createXPath(String xpathExpression) throws InvalidXPathException {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#asXPathResult(Element)
	 */
	@Override
	public Node asXPathResult(Element parent) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always.
	 * @see Node#accept(Visitor)
	 */
	@Override
	public void accept(Visitor visitor) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Object#clone()
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Throwables.propagate rethrows the checked exception wrapped in a RuntimeException,
			// so callers need no catch.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see AbstractShadowNode#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder(super.toString());
		if (this.originalParent != null) {
			// Listed after the base description so that a debug dump shows every recorded
			// original.
			s.append(String.format("%n- original parent was %s", toExternal(this.originalParent)));
		}
		return s.toString();
	}

	/**
	 * @see AbstractShadowNode#hasChangedParent()
	 */
	@Override
	final boolean hasChangedParent() {
		// True exactly while an original parent is recorded.
		if (this.originalParent != null) {
			return true;
		}
		return false;
	}

	/**
	 * @see AbstractShadowNode#acceptChangedParent()
	 */
	@Override
	final void acceptChangedParent() {
		// Forgets the original, so getParent then reports the current parent.
		this.originalParent = null;
	}

	/**
	 * Stored through toInternal, like parents recorded by setParent, and with none of the
	 * comparisons setParent makes.
	 */
	final void setOriginalParent(Element originalParent) {
		this.originalParent = toInternal(originalParent);
	}

}
