/*
 * Builds dom4j documents and elements as FastDocument and FastElement, and owns a FastAccessor
 * bound to itself. The XPath namespace map can only be set during construction from a Builder;
 * after that setXPathNamespaceURIs throws, so the accessor's cached evaluators, which resolve
 * prefixes through this map, never see it change. getInstance also throws, leaving Builder.build()
 * as the only way to get an instance.
 */
package com.cyderex.commons.dom4j;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.util.UserDataDocumentFactory;

/**
 * Document factory for improved <i>dom4j</i> model documents.
 */
public final class FastDocumentFactory extends UserDataDocumentFactory {
	
	static {
		// Runs once at class initialisation, before any factory or element of this class exists.
		Elements.registerMetaClass(FastElement.class);
	}
	
	/**
	 * Builder for creating new instances of FastDocumentFactory.
	 */
	public static final class Builder {
		
		/**
		 * Putting the same prefix again replaces its earlier URI; the map is copied to an
		 * immutable map when the factory is built.
		 */
		private final Map<String, String> namespaces = Maps.newHashMap();
		
		public Builder namespace(String prefix, String uri) {
			Preconditions.checkNotNull(prefix);
			Preconditions.checkNotNull(uri);
			namespaces.put(prefix, uri);
			return this;
		}

		public FastDocumentFactory build() {
			return new FastDocumentFactory(this);
		}
		
	}

	/**
	 * Id used for serialisation
	 */
	private static final long serialVersionUID = 4013403896857002092L;

	/**
	 * Flag specifying whether the factory has been initialized, that is, the namespace URIs cannot be changed later.
	 */
	private boolean initialized = false;

	private final FastAccessor fastAccessor;
	
	public static DocumentFactory getInstance() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The finally block sets the flag even if a step fails, so the namespace map can never be
	 * replaced afterwards.
	 */
	private FastDocumentFactory(Builder builder) {
		try {
			setXPathNamespaceURIs(ImmutableMap.copyOf(builder.namespaces));
			fastAccessor = new FastAccessor(this);
		} finally {
			initialized = true;
		}
	}

	@Override
	public void setXPathNamespaceURIs(Map namespaceURIs) {
		if (initialized) {
			throw new UnsupportedOperationException("Could not change namespace URIs");
		}
		super.setXPathNamespaceURIs(namespaceURIs);
	}
	
	@Override
	public Element createElement(QName qname) {
		return new FastElement(qname);
	}

	public Document createDocument() {
		return new FastDocument(this);
	}
	
	FastAccessor getFastAccessor() {
		return fastAccessor;
	}

}
