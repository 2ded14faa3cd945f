/*
 * dom4j factory that builds documents and elements for expansion: real elements get the augmenters
 * for their name, while package methods build pointers, proxy roots and proxies over existing
 * nodes during expansion. Proxy roots and proxy elements request augmenters with the second
 * argument true, real elements with false. A separate, lazily made factory turns generic dom4j
 * element and attribute creation into ghost nodes and shares this factory's XPath namespace map.
 * Loading the class also installs a Groovy metaclass wrapper for each element class in the list.
 */
package com.cyderex.generator.expand;

import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaClassRegistry;
import groovy.runtime.metaclass.org.dom4j.tree.DefaultElementMetaClass;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.Text;

public class ExpandDocumentFactory extends DocumentFactory {

	private static final long serialVersionUID = 917598387795059975L;

	/**
	 * When the class loads, the Groovy metaclass of each of these classes is wrapped in a
	 * DefaultElementMetaClass; a failure for any of them aborts class initialization.
	 */
	private static final Class<?>[] ELEMENT_CLASSES = new Class<?>[] {
		ExpandedElement.class,
		PointerElement.class,
		ProxyElement.class,
		ProxyRoot.class,
		GhostElement.class
	};
	
	static {
		MetaClassRegistry registry = GroovySystem.getMetaClassRegistry();
		for(Class<?> cl : ELEMENT_CLASSES) {
			try {
				MetaClass mcl = registry.getMetaClass(cl);
				InvokerHelper.getMetaRegistry().setMetaClass(cl, new DefaultElementMetaClass(mcl));
			} catch(Exception e) {
				throw new RuntimeException("Unable to register metaclass for element class " + cl.getName(), e);
			}
		}
	}
	
	private final ExpandHelper expandHelper;
	private DocumentFactory ghostFactory = null;
	
	public ExpandDocumentFactory(ExpandHelper expandHelper) {
		if(expandHelper == null)
			throw new IllegalArgumentException("An expand helper is required");
		this.expandHelper = expandHelper;
	}
	
	@Override
	public ExpandDocument createDocument() {
		// The document gets its replacers from the helper, is bound to this factory, and is then
		// passed back to the helper through setDocument.
		ExpandedDocument doc = new ExpandedDocument(expandHelper.getReplacers());
		doc.setDocumentFactory(this);
		expandHelper.setDocument(doc);
		return doc;
	}
	
	@Override
	public RealElement createElement(QName qname) {
		ElementAugmenter[] aug = expandHelper.getAugmenters(qname, false);
		try {
			// Any Throwable from building the element, errors included, is rethrown as a
			// RuntimeException.
			return new ExpandedElement(qname, aug);
		} catch (Throwable e) {
			throw new RuntimeException("Error expanding element", e);
		}
	}
	
	// ---------- Pointers & Proxies makers ----------	
	
	PointerElement createPointer(CommonElement sourceElement, CommonElement pointedElement, Context contextSteps) {
		// The pointer records its target and context steps, and its parent is set to the element
		// it sits in.
		PointerElement pointer = new PointerElement(pointedElement, contextSteps);
		pointer.setParent(sourceElement);
		return pointer;
	}
	
	/**
	 * Augmenters come from the pointed element's name and the context steps from the pointer, so
	 * the root carries the pointer's context.
	 */
	ProxyRoot createProxyRoot(PointerElement pointer, CommonElement apparentParent) {
		assert(apparentParent != null);
		CommonElement pointed = pointer.getPointedElement();
		ElementAugmenter[] aug = expandHelper.getAugmenters(pointed.getQName(), true);
		return new ProxyRoot(pointed, apparentParent, aug, pointer.getContextSteps());
	}
	
	ProxyRoot createProxyRoot(PointerElement pointer, ProxyElement apparentParent) {
		assert(apparentParent != null);
		CommonElement pointed = pointer.getPointedElement();
		ElementAugmenter[] aug = expandHelper.getAugmenters(pointed.getQName(), true);
		return new ProxyRoot(pointed, apparentParent, aug, pointer.getContextSteps());
	}

	ProxyElement createProxy(CommonElement real, ProxyRoot proxyRoot) {
		ElementAugmenter[] aug = expandHelper.getAugmenters(real.getQName(), true);
		return new ProxyElement(real, proxyRoot, aug);
	}
	
	/**
	 * Each createProxy overload returns an argument that is already a proxy unchanged, so wrapping
	 * twice never nests proxies.
	 */
	ProxyAttribute createProxy(Attribute real) {
		if(real instanceof ProxyAttribute)
			return (ProxyAttribute)real;
		else
			return new ProxyAttribute(real);
	}

	ProxyText createProxy(Text real) {
		if(real instanceof ProxyText)
			return (ProxyText)real;
		else
			return new ProxyText(real);
	}

	ProxyCDATA createProxy(CDATA real) {
		if(real instanceof ProxyCDATA)
			return (ProxyCDATA)real;
		else
			return new ProxyCDATA(real);
	}

	ProxyEntity createProxy(Entity real) {
		if(real instanceof ProxyEntity)
			return (ProxyEntity)real;
		else
			return new ProxyEntity(real);
	}

	ProxyProcessingInstruction createProxy(ProcessingInstruction real) {
		if(real instanceof ProxyProcessingInstruction)
			return (ProxyProcessingInstruction)real;
		else
			return new ProxyProcessingInstruction(real);
	}

	ProxyComment createProxy(Comment real) {
		if(real instanceof ProxyComment)
			return (ProxyComment)real;
		else
			return new ProxyComment(real);
	}

	/**
	 * Created once and reused; its overrides send element and attribute creation, by name or by
	 * QName, to the ghost constructors below.
	 */
	DocumentFactory getGhostFactory() {
		if(ghostFactory == null) {
			ghostFactory = new DocumentFactory() {
				private static final long serialVersionUID = 1692226179619992671L;

				public Attribute createAttribute(Element owner, QName qName, String value) {
					return ExpandDocumentFactory.this.createGhostAttribute(qName, value);
				}

				public Attribute createAttribute(Element owner, String name, String value) {
					return ExpandDocumentFactory.this.createGhostAttribute(QName.get(name), value);
				}

				public Element createElement(QName qName) {
					return ExpandDocumentFactory.this.createGhostElement(qName);
				}

				public Element createElement(String name) {
					return ExpandDocumentFactory.this.createGhostElement(QName.get(name));
				}

				public Element createElement(String name, String namespace) {
					return ExpandDocumentFactory.this.createGhostElement(QName.get(name, namespace));
				}
			};
		}
		// Both factories end up holding the same map object, with an empty one created here if
		// none is set, so namespaces added through either are seen by the other.
		Map<?, ?> nsURIs = getXPathNamespaceURIs();
		if(nsURIs == null) {
			nsURIs = new HashMap<Object, Object>();
			setXPathNamespaceURIs(nsURIs);
		}
		ghostFactory.setXPathNamespaceURIs(nsURIs);
		return ghostFactory;
	}
	
	GhostAttribute createGhostAttribute(QName qname, String value) {
		return new GhostAttribute(qname, value);
	}
	
	GhostElement createGhostElement(QName qname) {
		return new GhostElement(qname);
	}
		
}
