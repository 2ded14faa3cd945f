package com.cyderex.commons.base.soap;

import com.cyderex.commons.dom4j.FastDocumentFactory;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Utilities for dealing with SOAP documents.
 */
public final class SoapDocuments {

	/**
	 * The XPath expression to get the first child of the SOAP body.
	 */
	private static final String SOAP_BODY_CHILD_XPATH = "/*[" + //
			"local-name(.) = 'Envelope' and namespace-uri(.) = 'http://schemas.xmlsoap.org/soap/envelope/'" + //
			"]/*[" + //
			"local-name(.) = 'Body' and namespace-uri(.) = 'http://schemas.xmlsoap.org/soap/envelope/'" + //
			"]/*[1]";

	/**
	 * The XPath expression to get the SOAP fault.
	 */
	private static final String SOAP_FAULT_XPATH = "/*[" + //
			"local-name(.) = 'Envelope' and namespace-uri(.) = 'http://schemas.xmlsoap.org/soap/envelope/'" + //
			"]/*[" + //
			"local-name(.) = 'Body' and namespace-uri(.) = 'http://schemas.xmlsoap.org/soap/envelope/'" + //
			"]/*[" + //
			"local-name(.) = 'Fault' and namespace-uri(.) = 'http://schemas.xmlsoap.org/soap/envelope/'" + //
			"]";

	/**
	 * The SOAP namespace prefix which is also the SOAP envelope namespace
	 * prefix.
	 */
	private static final String PREFIX = "SOAP-ENV";

	/**
	 * The document factory.
	 */
	private static final DocumentFactory DOC_FACTORY = new FastDocumentFactory.Builder().namespace(PREFIX,
			"http://schemas.xmlsoap.org/soap/envelope/").build();

	/**
	 * The SOAP envelope qualified name.
	 */
	private static final QName ENVELOPE_QNAME = DOC_FACTORY.createQName("Envelope", PREFIX,
			"http://schemas.xmlsoap.org/soap/envelope/");

	/**
	 * The SOAP body qualified name.
	 */
	private static final QName BODY_QNAME = DOC_FACTORY.createQName("Body", PREFIX,
			"http://schemas.xmlsoap.org/soap/envelope/");

	/**
	 * Hidden constructor.
	 */
	private SoapDocuments() {
	}

	/**
	 * Returns the SOAP body child element.
	 *
	 * @param doc
	 *            the document
	 * @return the SOAP body child or {@code null} if there is not such a child
	 */
	public static Element getFirstBodyChild(Document doc) {
		// Matching is by local name and namespace URI, so any prefix works; the first element
		// child of Body is returned, which may be a Fault.
		return (Element) doc.selectSingleNode(SOAP_BODY_CHILD_XPATH);
	}

	/**
	 * Returns the SOAP fault element.
	 *
	 * @param doc
	 *            the document
	 * @return the SOAP fault element or {@code null} if there is not such element
	 */
	public static Element getFault(Document doc) {
		// Only a Fault that is a direct child of Body in the SOAP envelope namespace is found;
		// otherwise null.
		return (Element) doc.selectSingleNode(SOAP_FAULT_XPATH);
	}

	/**
	 * Returns the SOAP fault string.
	 *
	 * @param fault
	 *            the SOAP fault
	 * @return the SOAP fault string
	 */
	public static String getFaultString(Element fault) {
		// An unprefixed name matches only a faultstring child in no namespace; if it is absent the
		// result is an empty string.
		return fault.valueOf("faultstring");
	}

	/**
	 * Returns the SOAP fault details.
	 *
	 * @param fault
	 *            the SOAP fault
	 * @return the SOAP fault details
	 */
	public static String getFaultDetail(Element fault) {
		// The string value concatenates all descendant text, so nested markup inside detail is
		// flattened.
		return fault.valueOf("detail");
	}

	/**
	 * Creates a new SOAP request.
	 *
	 * Example:
	 *
	 * <pre>
	 * {@code <SOAP:Envelope>
	 *     <SOAP:Body>
	 *         <methodQName/>
	 *     </SOAP:Body>
	 * </SOAP:Envelope>}
	 * </pre>
	 *
	 * @param methodQName
	 *            the qualified name of the method
	 * @return the method element
	 */
	public static Element newRequest(QName methodQName) {
		// Each addElement returns the new child, so the method element is returned and its
		// envelope is reached through its ancestors.
		return DOC_FACTORY.createDocument() //
				.addElement(ENVELOPE_QNAME) //
				.addElement(BODY_QNAME) //
				.addElement(methodQName);
	}

	/**
	 * Returns the document factory.
	 *
	 * @return the document factory
	 */
	public static DocumentFactory getDocumentFactory() {
		// The same instance is returned on every call and is the one newRequest builds with.
		return DOC_FACTORY;
	}
}
