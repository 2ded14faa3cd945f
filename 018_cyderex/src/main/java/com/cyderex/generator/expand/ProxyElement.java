/*
 * Virtual view of a real element within the tree rooted at a proxy root. Its name, parent,
 * attributes and content come from the delegate. Child nodes are wrapped lazily in proxies that
 * come from the document's retriever or factory, and an ExpansionSupport adds virtual edits when
 * augmenters exist. The view reports itself read-only. materialize replaces the view with a
 * ghost-element copy, and after that attributes and content are served from the copy until
 * dematerialize.
 */
package com.cyderex.generator.expand;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.Text;

class ProxyElement extends StubElement implements VirtualElement {
	
	private static final long serialVersionUID = 2297721900659613862L;
	protected final CommonElement delegate;
	private final ProxyRoot proxyRoot;
	/**
	 * Null when no augmenters are given, in which case the wrapped lists are returned unaltered.
	 */
	private final ExpansionSupport exps;
	protected boolean materialized = false;
	/**
	 * Copy built by materialize and dropped by dematerialize; the materialized flag decides
	 * whether it is used.
	 */
	protected Element materializedElement = null;
	
	public ProxyElement(CommonElement delegate, ProxyRoot proxyRoot, 
			ElementAugmenter[] augmenters) {
		assert delegate != null : "Delegate must not be null";
		assert delegate.supportsParent() : "Real elements must support the " +
				"parent relationship";
		this.delegate = delegate;
		this.proxyRoot = proxyRoot;
		if (augmenters != null && augmenters.length > 0)
			this.exps = new ExpansionSupport(this, augmenters);
		else 
			this.exps = null;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public DocumentFactory getDocumentFactory() {
		if (materialized)
			return getExpandFactory().getGhostFactory();
		return delegate.getDocument().getDocumentFactory();
	}
	
	protected ExpandDocumentFactory getExpandFactory() {
		return delegate.getDocument().getDocumentFactory();
	}
	
	private ProxyRetriever getProxyRetriever() {
		return delegate.getDocument().getProxyRetriever();
	}
	
	@Override
	public ExpandedDocument getDocument() {
		return delegate.getDocument();
	}
	
	@Override
	public ExpandElement getParent() {
		return (ExpandElement) super.getParent();
	}
	
	@Override
	protected ExpandElement interceptParentBranch() {
		// When this proxy wraps the same real element as the root, the root itself is returned. A
		// real parent equal to the root's delegate also maps to the root. Any other real parent is
		// looked up through the retriever under the same root.
		if (proxyRoot.delegate == this.delegate)
			return proxyRoot;
		CommonElement realParent = this.delegate.getParent(); 
		if (realParent != null) {
			if (realParent == proxyRoot.delegate)
				return proxyRoot;
			else 
				return getProxyRetriever().retrieveElement(realParent, 
						this.proxyRoot);
		}
		return null;
	}

	@Override
	protected QName interceptQName() {
		return this.delegate.getQName();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Attribute> interceptAttributeList(int size) {
		if (this.materialized) return materializedElement.attributes();
		List<Attribute> attributes = this.delegate.attributes();
		// The facade is unwrapped so the wrapping list reads the backing list directly.
		if (attributes instanceof ContentListFacade2)
			attributes = ((ContentListFacade2)attributes).getBackingList();
		// Each real attribute is wrapped on read; any write through the list fails.
		List<Attribute> list = new WrappingList<Attribute, Attribute>(attributes) {
			@Override
			protected Attribute unwrap(Attribute virtual) {
				throw new UnsupportedOperationException("Unable to modify " +
						"virtual proxies");
			}
			@Override
			protected Attribute wrap(Attribute real) {
				return wrapAttribute(real);
			}
		};
		if (this.exps != null)
			return this.exps.expandAttributes(list);
		return list;
	}
	
	private Attribute wrapAttribute(Attribute real) {
		return getExpandFactory().createProxy(real);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected List<Node> interceptContentList(int size) {
		if (this.materialized) return materializedElement.content();
		List<Node> content = this.delegate.content();
		if (content instanceof ContentListFacade2)
			content = ((ContentListFacade2)content).getBackingList();
		// While pointers are being followed, the internal list of the pointer-following list is
		// wrapped in place of the list itself.
		if (getDocument().isFollowingPointers() && 
				content instanceof ExpandedElement.PointerFollowingList)
			content = ((ExpandedElement.PointerFollowingList)content).internal;
		List<Node> list = new WrappingList<Node, Node>(content) {
			@Override
			protected Node unwrap(Node virtual) {
				throw new UnsupportedOperationException("Unable to modify " +
						"virtual proxies");
			}
			@Override
			protected Node wrap(Node real) {
				return wrapNode(real);
			}
		};
		if (this.exps != null)
			return this.exps.expandContent(list);
		return list;
	}
	
	@SuppressWarnings("unchecked")
	private <E extends Node> E wrapNode(E real) {
		// Real elements become proxies under the content root, and pointer elements become new
		// roots anchored at this proxy. Other node kinds get a factory proxy. An unknown kind
		// trips the assertion and otherwise yields null.
		if (real instanceof CommonElement)
			return (E) getProxyRetriever().retrieveElement((CommonElement)real, 
					getContentProxyRoot());
		if (real instanceof PointerElement)
			return (E) getProxyRetriever().retrieveRoot((PointerElement)real, 
					this);
		if (real instanceof Text)
			return (E) getExpandFactory().createProxy((Text)real);
		else if (real instanceof CDATA)
			return (E) getExpandFactory().createProxy((CDATA)real);
		else if (real instanceof Entity)
			return (E) getExpandFactory().createProxy((Entity)real);
		else if (real instanceof ProcessingInstruction)
			return (E) getExpandFactory().createProxy((ProcessingInstruction)real);
		else if (real instanceof Comment)
			return (E) getExpandFactory().createProxy((Comment)real);
		assert false : "DOM node type can't be virtualized";
		return null;
	}

	protected ProxyRoot getProxyRoot() {
		return proxyRoot;
	}
	
	protected ProxyRoot getContentProxyRoot() {
		return proxyRoot;
	}
	
	public Context getContext() {
		return getProxyRoot().getContext();
	}

	public ContextStep getLocalContext() {
		return getProxyRoot().getLocalContext();
	}

	public ExpandElement getContextRoot() {
		return this.proxyRoot;
	}
	
	public RealElement getRealElement() {
		return this.delegate;
	}
	
	public boolean isVirtual() {
		return true;
	}
	
	/**
	 * A pointer exists only when the real parent is the root's delegate, so this proxy is a direct
	 * child of what the root points into. The pointer is built fresh on each call, using the
	 * root's context steps.
	 */
	public Pointer getParentPointer() {
		RealElement realParent = this.delegate.getParent();
		if (realParent != null && 
				realParent == this.proxyRoot.delegate)
			return new PointerData(realParent, this.delegate, 
					this.proxyRoot.getContextSteps());
		return null;
	}
	
	public List<? extends Pointer> getChildPointers() {
		// Exposes the virtually added pointers, or null when there are no augmenters or none were
		// added.
		if (this.exps != null)
			return this.exps.getAddedVirtualContent();
		return null;
	}
	
	/**
	 * Elements created for copies come from the ghost factory.
	 */
	@Override
	protected Element createElement(QName name) {
		return getExpandFactory().getGhostFactory().createElement(name);
	}

	@Override
	protected Element createElement(String name) {
		return getExpandFactory().getGhostFactory().createElement(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Element clone() {
		DocumentFactory ghostFactory = getExpandFactory().getGhostFactory();
		// The name is rebuilt through the ghost factory, and every attribute is copied as a new
		// ghost attribute owned by the clone.
		Element clone = createElement(ghostFactory.createQName(
				getQName().getQualifiedName(), getQName().getNamespaceURI()));
		for (Iterator i = attributeIterator(); i.hasNext();) {
			Attribute attr = (Attribute)i.next();
			clone.add(ghostFactory.createAttribute(clone, 
					attr.getQName(), attr.getValue()));
		}
		// The content is copied from this proxy's content view, including any virtual additions
		// and removals.
		clone.appendContent(this);
		// The copy keeps this proxy's context, since once detached it can no longer reach the
		// proxy root.
		if (clone instanceof GhostElement)
			((GhostElement)clone).setContext(getContext());
		return clone;
	}

	@Override
	public Element createCopy() {
		return clone();
	}

	@Override
	public void materialize() {
		// Calling it twice without dematerialize in between throws.
		if (this.materialized) 
			throw new IllegalStateException("Element is already materialized");
		if (this.materializedElement == null) {
			this.materializedElement = createCopy();
			// The copy is attached to this proxy's parent so its own parent lookups resolve in the
			// same place.
			this.materializedElement.setParent(getParent());
		}
		this.materialized = true;
	}

	@Override
	public void dematerialize() {
		if (!this.materialized)
			throw new IllegalStateException("Element is not materialized");
		// The copy is detached before being dropped; a later materialize builds a fresh copy.
		this.materializedElement.setParent(null);
		this.materializedElement = null;
		this.materialized = false;
	}
}
