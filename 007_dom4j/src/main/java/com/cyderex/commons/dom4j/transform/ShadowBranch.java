/*
 * Base for shadow wrappers of dom4j branches. Every Branch operation on child content (indexing,
 * counting, iteration, lookup by ID, adding, removing, replacing, processing instructions and
 * normalization) throws UnsupportedOperationException. Through this layer a branch's children can
 * be neither read nor edited; only the Node behaviour inherited from ShadowNode stays available.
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

abstract class ShadowBranch<T extends Branch> extends ShadowNode<T> implements Branch {

	/**
	 * @see AbstractShadowNode
	 */
	protected ShadowBranch(final T branch) {
		// Hands the branch to ShadowNode, which passes it on to AbstractShadowNode to be held as
		// the wrapped node.
		super(branch);
	}

	/**
	 * @see Branch#node(int)
	 */
	@Override
	public Node node(final int index) throws IndexOutOfBoundsException {
		// The index is never examined: any value, in range or not, ends in
		// UnsupportedOperationException rather than IndexOutOfBoundsException.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#indexOf(Node)
	 */
	@Override
	public int indexOf(final Node node) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#nodeCount()
	 */
	@Override
	public int nodeCount() {
		// Throws rather than returning a count, so loops that run over node(i) cannot be driven
		// through the shadow.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#elementByID(String)
	 */
	@Override
	public Element elementByID(final String elementID) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#content()
	 */
	@Override
	public List content() {
		// No child list is handed out, live or copied; callers must work on the wrapped branch
		// instead.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#nodeIterator()
	 */
	@Override
	public Iterator nodeIterator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#setContent(List)
	 */
	public void setContent(final List content) {
		// setContent, appendContent and clearContent carry no @Override but implement Branch; each
		// throws before touching the wrapped branch.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#appendContent(Branch)
	 */
	public void appendContent(final Branch branch) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#clearContent()
	 */
	public void clearContent() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#processingInstructions()
	 */
	@Override
	public List processingInstructions() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#processingInstructions(String)
	 */
	@Override
	public List processingInstructions(final String target) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#processingInstruction(String)
	 */
	@Override
	public ProcessingInstruction processingInstruction(final String target) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#setProcessingInstructions(List)
	 */
	public void setProcessingInstructions(final List listOfPIs) {
		// Replacing processing instructions is refused, like every other processing-instruction
		// operation here.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#addElement(String)
	 */
	public Element addElement(final String name) {
		// All three addElement overloads throw before any element is created, so the wrapped
		// branch is left as it was.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#addElement(QName)
	 */
	public Element addElement(final QName qname) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#addElement(String, String)
	 */
	public Element addElement(final String qualifiedName, final String namespaceURI) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#removeProcessingInstruction(String)
	 */
	public boolean removeProcessingInstruction(final String target) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#add(Node)
	 */
	@Override
	public void add(final Node node) {
		// Each add and remove overload here throws; ShadowElement adds further overloads, and only
		// those for Namespace pass through.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#add(Comment)
	 */
	@Override
	public void add(final Comment comment) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#add(Element)
	 */
	@Override
	public void add(final Element element) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#add(ProcessingInstruction)
	 */
	@Override
	public void add(final ProcessingInstruction pi) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#remove(Node)
	 */
	@Override
	public boolean remove(final Node node) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#remove(Comment)
	 */
	@Override
	public boolean remove(final Comment comment) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#remove(Element)
	 */
	@Override
	public boolean remove(final Element element) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#remove(ProcessingInstruction)
	 */
	@Override
	public boolean remove(final ProcessingInstruction pi) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Branch#normalize()
	 */
	@Override
	public void normalize() {
		// Adjacent text children are never merged through the shadow, since normalize throws.
		throw new UnsupportedOperationException();
	}

}
