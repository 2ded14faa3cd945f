/*
 * A shared dom4j factory that creates FastDocument and FastElement instances. The static block
 * gives it the default DocumentFactory's XPath namespace prefix map, so XPaths compiled through it
 * resolve the same prefixes.
 */
package com.cyderex.commons.dom;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.util.UserDataDocumentFactory;

public final class FastDocumentFactory extends UserDataDocumentFactory {

	private static final long serialVersionUID = 8107640950178416919L;

	private static final FastDocumentFactory INSTANCE = new FastDocumentFactory();

	// Shares the namespace prefix map of the default dom4j factory
	static {
		// If the default factory has no map yet, an empty HashMap is installed on it first. The
		// map is then read back and handed to this instance.
		Map nsURIs = DocumentFactory.getInstance().getXPathNamespaceURIs();
		if (nsURIs == null) {
			nsURIs = new HashMap();
			DocumentFactory.getInstance().setXPathNamespaceURIs(nsURIs);
		}
		INSTANCE.setXPathNamespaceURIs(DocumentFactory.getInstance().getXPathNamespaceURIs());
	}

	public final static DocumentFactory getInstance() {
		return INSTANCE;
	}

	public Element createElement(QName qname) {
		// Every element this factory creates from a QName is a FastElement.
		return new FastElement(qname);
	}

	public final Document createDocument() {
		// FastDocument's constructor already sets the singleton factory. This line re-points the
		// new document at this instance.
		FastDocument doc = new FastDocument();
		doc.setDocumentFactory(this);
		return doc;
	}

}
