/*
 * Routes an element's attribute and content lists through an ExpansionSupport when one exists, so
 * virtual content from replacements and augmenters shows up in them. While the document follows
 * pointers, its content list also presents PointerElement children as proxy roots from the
 * document's ProxyRetriever. New child elements and copies are built by the factory's ghost
 * factory.
 */
package com.cyderex.generator.expand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

class ExpandedElement extends CommonElement {

	private static final long serialVersionUID = -868146331393145877L;

	class PointerFollowingList extends WrappingList<Node, Node> {

		public PointerFollowingList(List<Node> backingList) {
			super(backingList);
		}

		/**
		 * Nodes written or tested against the list are passed through unchanged. A proxy root
		 * cannot be mapped back to its pointer, so it is rejected.
		 */
		protected Node unwrap(Node n) {
			if (n instanceof ProxyRoot) {
				throw new UnsupportedOperationException(
						"Unable to write or test for virtual content among expanded element contents");
			}
			return n;
		}

		protected Node wrap(Node n) {
			if (ExpandedElement.this.getDocument().isFollowingPointers() && (n instanceof PointerElement)) {
				return ExpandedElement.this.getDocument().getProxyRetriever().retrieveRoot(
						(PointerElement) n, ExpandedElement.this);
			} else {
				return n;
			}
		}

	}

	private static final ElementAugmenter[] EMPTY_AUGMENTERS_ARRAY = new ElementAugmenter[0];

	private ExpansionSupport exps = null;

	public ExpandedElement(QName qname, ElementAugmenter[] augmenters) {
		super(qname);
		if (augmenters != null) {
			exps = new ExpansionSupport(this, augmenters);
		}
	}

	/**
	 * Creates support with no augmenters so that an element built without any can still carry
	 * virtual content from replacements. The base lists are reset afterwards.
	 */
	void ensureExpansionSupport() {
		if (exps == null) {
			exps = new ExpansionSupport(this, EMPTY_AUGMENTERS_ARRAY);
			super.resetLists();
		}
	}

	/**
	 * Both list hooks wrap only when expansion support exists at the time they are called.
	 */
	protected List<Attribute> provideAttributeList(int size) {
		if (exps != null) {
			return exps.expandAttributes(new ArrayList<Attribute>(size));
		} else {
			return super.provideAttributeList(size);
		}
	}

	protected List<Node> provideContentList(int size) {
		if (exps != null) {
			return new PointerFollowingList(exps.expandContent(new ArrayList<Node>(size)));
		} else {
			return super.provideContentList(size);
		}
	}

	@Override
	public ExpandedElement clone() {
		// The clone gets its own ExpansionSupport, bound to the clone, with the same augmenters.
		ExpandedElement clone = (ExpandedElement) super.clone();
		// exps might have been null before cloning
		if (exps != null) {
			clone.exps = new ExpansionSupport(clone, exps.getAugmenters());
		}
		return clone;
	}

	protected Element createElement(QName name) {
		return getDocumentFactory().getGhostFactory().createElement(name);
	}

	protected Element createElement(String name) {
		return getDocumentFactory().getGhostFactory().createElement(name);
	}

	/**
	 * Builds a deep copy with the ghost factory. The QName and attributes are recreated there,
	 * child elements are copied through their own createCopy, and other nodes are cloned.
	 */
	public Element createCopy() {
		DocumentFactory ghostFactory = getDocumentFactory().getGhostFactory();
		Element ghostCopy = createElement(ghostFactory.createQName(getQName()
				.getQualifiedName(), getQName().getNamespaceURI()));
		for (Iterator<Attribute> i = attributeIterator(); i.hasNext();) {
			Attribute attr = i.next();
			ghostCopy.add(ghostFactory.createAttribute(ghostCopy, attr
					.getQName(), attr.getValue()));
		}
		for (Node node : content()) {
			if (node instanceof Element) {
				ghostCopy.add(((Element) node).createCopy());
			} else {
				ghostCopy.add((Node) node.clone());
			}
		}
		return ghostCopy;
	}

	ExpansionSupport getExpansionSupport() {
		return exps;
	}

	/**
	 * Returns null when the element has no expansion support.
	 */
	public List<? extends Pointer> getChildPointers() {
		if (exps != null) {
			return exps.getAddedVirtualContent();
		} else {
			return null;
		}
	}
}
