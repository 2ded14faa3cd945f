/*
 * Element that lives only inside an expanded document: its parent must be an expand element and
 * its document must be an expanded document. Most context questions are passed up the parent
 * chain. It has no pointers and no sub-contexts.
 */
package com.cyderex.generator.expand;

import com.cyderex.commons.dom.FastElement;

import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

public class GhostElement extends FastElement implements ExpandElement {
	
	private static final long serialVersionUID = 4895242454692742749L;

	protected GhostElement(QName qname) {
		super(qname);		
	}
	
	@Override
	public void setParent(Element parent) {
		// A null parent is allowed, so the element can be detached.
		if (parent != null && !(parent instanceof ExpandElement))
			throw new IllegalArgumentException("Ghost elements may only have " +
					"expanded elements as parent");
		super.setParent(parent);
	}

	@Override
	public ExpandElement getParent() {
		return (ExpandElement) super.getParent();
	}
	
	@Override
	public void setDocument(Document document) {
		if (document != null && !(document instanceof ExpandedDocument))
			throw new IllegalArgumentException("Real elements may only " +
					"belong to expanded documents");
		super.setDocument(document);
	}

	@Override
	public ExpandedDocument getDocument() {
		return (ExpandedDocument) super.getDocument();
	}
	
	@Override
	protected DocumentFactory getDocumentFactory() {
		// Child nodes are built by the ghost factory of the owning expanded document.
		return ((ExpandedDocument)super.getDocument()).getDocumentFactory()
				.getGhostFactory();
	}

	/**
	 * Explicit context set by a copying element; when null, the context comes from the parent
	 * chain.
	 */
	private Context context;
	
	void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * An explicitly set context wins. Without one, the context is taken from the parent expand
	 * element. With no such parent, it is the empty context from the document's provider.
	 */
	public Context getContext() {
		if (context != null) return context;
		Element parent = super.getParent();
		if (parent instanceof ExpandElement)
			return ((ExpandElement)parent).getContext();
		return getDocument().getContextProvider().provideEmpty();
	}

	public ContextStep getLocalContext() {
		Element parent = super.getParent();
		if (parent instanceof ExpandElement)
			return ((ExpandElement)parent).getLocalContext();
		return null;
	}

	
	public ExpandElement getContextRoot() {
		Element parent = super.getParent();
		if (parent instanceof ExpandElement)
			return ((ExpandElement)parent).getContextRoot();
		return null;
	}

	public Set<Object> getSubContexts() {
		return null;
	}
	
	/**
	 * Reports virtual only when an ancestor expand element does; a detached ghost reports false.
	 */
	public boolean isVirtual() {
		Element parent = super.getParent();
		if (parent instanceof ExpandElement)
			return ((ExpandElement)parent).isVirtual();
		return false;
	}

	public Pointer getParentPointer() {
		return null;
	}
	
	public List<? extends Pointer> getChildPointers() {
		return null;
	}

}
