/*
 * Reads a small XML string through FastDocumentFactory and checks, on one tree, XPath lookups,
 * attributes supplied by an expander and Groovy subscript access.
 */
package com.cyderex.commons.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class FastDocumentTest {

	@Test
	public void fastElementsAnswerXPathsReadExpandedAttributesAndTakeGroovySubscripts() throws Exception {
		Document doc = new SAXReader(FastDocumentFactory.getInstance()).read(new StringReader(
				"<root><item name='a' kind='x'><sub name='s'/></item><item name='b'/></root>"));
		Element root = doc.getRootElement();
		assertTrue(root instanceof FastElement);

		// the matcher paths of Elements: children with conditions, descendants, all elements, XPath
		Element b = (Element) root.selectSingleNode("item[@name='b']");
		assertEquals("b", b.attributeValue("name"));
		assertEquals(3, root.selectNodes(".//*").size());
		// A path that starts with // is resolved from the document root, so asking b still finds
		// both items; items.get(0) is item a, whose sub child gives 's'.
		List<?> items = b.selectNodes("//item");
		assertEquals(2, items.size());
		Element a = (Element) items.get(0);
		assertEquals("s", a.valueOf("sub/@name"));

		// the document's expander answers attributes the element doesn't hold
		((FastDocument) doc).setElementExpander(new IElementExpander() {
			public List attributeList(FastElement elem) {
				return null;
			}

			public Attribute attribute(FastElement elem, QName qName) {
				if (!qName.getName().equals("label")) {
					return null;
				}
				// The expander reads the stored name through shadowAttribute, because calling
				// elem.attribute would call this expander again.
				String name = elem.shadowAttribute(QName.get("name")).getValue();
				return DocumentHelper.createAttribute(elem, "label", name.toUpperCase());
			}
		});
		assertEquals("A", a.valueOf("@label"));
		// kind is not label, so the expander returns null and the stored value x is used.
		assertEquals("x", a.valueOf("@kind"));

		// Groovy subscripts read and write attributes through FastElementMetaClass
		Binding binding = new Binding();
		binding.setVariable("item", a);
		Object result = new GroovyShell(binding).evaluate("item['kind'] = 'y'; item['kind'] + '|' + item['missing']");
		// The missing attribute adds an empty string, so the result ends with the separator: y|.
		assertEquals("y|", result);
		assertEquals("y", a.attributeValue("kind"));
	}
}
