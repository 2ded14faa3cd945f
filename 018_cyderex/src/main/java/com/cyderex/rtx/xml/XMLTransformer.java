/*
 * Compiles an XSL stylesheet once into Templates in the constructor, then runs it any number of
 * times, with each call getting its own Transformer. transform passes the inputs as stylesheet
 * parameters and transforms a dom4j document into a new one. It then pulls the PARAMETERS_NS
 * parameter elements out of the result into an ordered map of names to values, and returns both in
 * a Result.
 */
package com.cyderex.rtx.xml;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * An XSL transformation of the web-service units, read once from a resource of the
 * application. The inputs become the stylesheet parameters; elements
 * &lt;parameter name="..."&gt;value&lt;/parameter&gt; of the namespace
 * "urn:cyderex:rtx:parameters" in the result are taken out of it as output parameters (name
 * to the list of its values).
 */
public class XMLTransformer {

	public static final String PARAMETERS_NS = "urn:cyderex:rtx:parameters";

	/** The result of a transformation. */
	public static final class Result {
		private final Document document;
		private final Map outputParameters;

		Result(Document document, Map outputParameters) {
			this.document = document;
			this.outputParameters = outputParameters;
		}

		public Document getDocument() {
			return document;
		}

		public Map getOutputParameters() {
			return outputParameters;
		}
	}

	/**
	 * Compiled once; Templates can be shared across threads, while each Transformer made from it
	 * serves a single call.
	 */
	private final Templates templates;

	public XMLTransformer(String xslPath, RTXManager manager) throws RTXException {
		InputStream in = null;
		try {
			in = manager.getResourceStream(xslPath);
			// A missing resource arrives as null and becomes an RTXException here, rather than a
			// parse failure.
			if (in == null) {
				throw new RTXException("Could not find the transformation " + xslPath);
			}
			templates = TransformerFactory.newInstance().newTemplates(new StreamSource(in));
		} catch (java.io.IOException e) {
			throw new RTXException("Could not read the transformation " + xslPath, e);
		} catch (TransformerException e) {
			throw new RTXException("Could not read the transformation " + xslPath, e);
		} finally {
			// Runs after success or failure; the stream is needed only while the templates are
			// compiled.
			IOUtils.closeQuietly(in);
		}
	}

	public Result transform(Document input, Map inputs, RTXService service, Map localContext, Map sessionContext)
			throws RTXException {
		try {
			// A new Transformer per call, because a Transformer keeps its parameters and is not
			// meant to be shared.
			Transformer t = templates.newTransformer();
			for (Iterator it = inputs.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				// Keys become strings through String.valueOf, so a null key is passed as "null".
				t.setParameter(String.valueOf(e.getKey()), e.getValue());
			}
			DocumentResult result = new DocumentResult();
			t.transform(new DocumentSource(input), result);
			Document doc = result.getDocument();
			Map params = new LinkedHashMap();
			// Matches by namespace URI and local name, so the element is found at any depth under
			// whatever prefix the stylesheet chose.
			List found = doc.selectNodes("//*[namespace-uri()='" + PARAMETERS_NS + "' and local-name()='parameter']");
			for (Iterator it = found.iterator(); it.hasNext();) {
				Element p = (Element) it.next();
				// Repeated names collect into one list in document order; two parameter elements
				// named "id" with 3 and 7 give id -> ["3", "7"], and the map keeps the order in
				// which names first appear.
				List values = (List) params.get(p.attributeValue("name"));
				if (values == null) {
					values = new ArrayList();
					params.put(p.attributeValue("name"), values);
				}
				values.add(p.getText());
				// Detaching removes the element from the returned document, so output parameters
				// never reach the caller's XML.
				p.detach();
			}
			return new Result(doc, params);
		} catch (TransformerException e) {
			throw new RTXException("Could not transform the document", e);
		}
	}
}
