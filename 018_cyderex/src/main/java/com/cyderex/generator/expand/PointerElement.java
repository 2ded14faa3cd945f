/*
 * Pointer held as a child node in a content list. It records the element it points to and its
 * context steps. Its parent, either an element or a document, is kept in a single field. Its name,
 * attributes and content cannot be navigated. Two pointers are equal when they point at the same
 * element, under the same parent, with equal context steps.
 */
package com.cyderex.generator.expand;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

final class PointerElement extends StubElement implements Pointer {
	
	private static final long serialVersionUID = -6358401804190268428L;


	/**
	 * Holds either the parent element or the owning document.
	 */
	private Branch parentBranch = null;
	private final CommonElement pointedElement;
	private final Context contextSteps;
	
	PointerElement(CommonElement pointedElement, Context contextSteps) {
		this.pointedElement = pointedElement;
		this.contextSteps = contextSteps;
	}
	
	@Override
	public void setParent(Element parent) {
		// A non-null parent always replaces the stored branch. A null one clears it only when the
		// stored branch is an element. A pointer that belongs to a document therefore keeps it
		// after setParent(null).
		if (this.parentBranch instanceof Element || parent != null)
			this.parentBranch = parent;
	}

	@Override
	public void setDocument(Document document) {
		// Mirrors setParent: a null document clears the field only when it currently holds a
		// document.
		if (this.parentBranch instanceof Document || document != null)
			this.parentBranch = document;
	}
	
	@Override
	protected Branch interceptParentBranch() {
		return this.parentBranch;
	}
	
	@Override
	protected QName interceptQName() {
		throw new UnsupportedOperationException("Pointer elements cannot " +
				"be directly navigated");
	}

	@Override
	protected List<Attribute> interceptAttributeList(int size) {
		throw new UnsupportedOperationException("Pointer elements cannot " +
				"be directly navigated");
	}

	@Override
	protected List<Node> interceptContentList(int size) {
		throw new UnsupportedOperationException("Pointer elements cannot " +
				"be directly navigated");
	}

	
	public CommonElement getSourceElement() {
		// The source is the parent, so the cast fails if the pointer's parent is a document.
		return (CommonElement)getParent();
	}
	
	public CommonElement getPointedElement() {
		return this.pointedElement;
	}
	
	public Context getContextSteps() {
		return this.contextSteps;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof PointerElement)) return false;
		PointerElement that = (PointerElement) obj;
		// Identity is used for the pointed element and parent, equals for the context steps. This
		// decides how vAdded.contains in ExpansionSupport treats duplicates.
		if (this.pointedElement == that.pointedElement &&
				this.parentBranch == that.parentBranch &&
				ObjectUtils.equals(this.contextSteps, that.contextSteps))
			return true;
		return false;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("POINTER TO ");
		sb.append(pointedElement.getQualifiedName());
		sb.append("(id=");
		// Falls back to the text "null" when the pointed element has no id attribute.
		sb.append(pointedElement.attributeValue("id", "null"));
		sb.append(") [contextSteps=");
		sb.append(ObjectUtils.toString(this.contextSteps));
		sb.append(']');
		return sb.toString();
	}
	
}
