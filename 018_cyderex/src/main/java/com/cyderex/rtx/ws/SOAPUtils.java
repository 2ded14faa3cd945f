/*
 * Static helpers that add SOAP 1.1 elements to a dom4j tree: an Envelope on a document, a Body
 * inside it, a Fault inside the body and a detail inside the fault. Each returns the new element,
 * so the next call can nest inside it.
 */
package com.cyderex.rtx.ws;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Builds SOAP 1.1 envelopes, bodies and faults (dom4j).
 */
public final class SOAPUtils {

	public static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Binds the prefix soapenv to the envelope namespace; the faultcode text "soapenv:Server"
	 * relies on this same prefix.
	 */
	private static final Namespace ENV = Namespace.get("soapenv", SOAP_ENV_NS);

	private SOAPUtils() {
	}

	public static Element addSOAPEnvelope(Document doc) {
		return doc.addElement(QName.get("Envelope", ENV));
	}

	public static Element addSOAPBody(Element envelope) {
		return envelope.addElement(QName.get("Body", ENV));
	}

	/** A Server fault with the message (none when null). */
	public static Element addSOAPFault(Element body, String message) {
		Element fault = body.addElement(QName.get("Fault", ENV));
		// faultcode, faultstring and detail are created without a namespace, as SOAP 1.1 places
		// them.
		fault.addElement("faultcode").setText("soapenv:Server");
		fault.addElement("faultstring").setText(message == null ? "" : message);
		return fault;
	}

	/**
	 * The detail of a fault: the stack trace of a Throwable, the text of anything else, empty
	 * for null.
	 */
	public static Element addSOAPFaultDetail(Element fault, Object detail) {
		Element d = fault.addElement("detail");
		if (detail instanceof Throwable) {
			StringWriter sw = new StringWriter();
			((Throwable) detail).printStackTrace(new PrintWriter(sw));
			d.setText(sw.toString());
		} else if (detail != null) {
			d.setText(detail.toString());
		}
		return d;
	}
}
