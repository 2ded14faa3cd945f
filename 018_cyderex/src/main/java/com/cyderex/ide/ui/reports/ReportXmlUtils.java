/*
 * Rewrites XPath expressions that hold ${name} placeholders so they match elements whether or not
 * the document's root element is in the JasperReports namespace, and moves element subtrees into
 * that namespace. selectNodes and selectSingleNode pass the node's owning document to adjustXPath,
 * which picks a lookup from the root's namespace URI and substitutes every placeholder.
 * adjustNamespace changes an element only when it belongs to a document whose root already has
 * that namespace.
 */
package com.cyderex.ide.ui.reports;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

final class ReportXmlUtils {

	private static final String JASPER_NS_URI = "http://jasperreports.sourceforge.net/jasperreports"; //$NON-NLS-1$

	private ReportXmlUtils() {
		super();
	}

	public static List<Element> selectNodes(Node node, String xpath) {
		xpath = adjustXPath(node.getDocument(), xpath);
		return node.selectNodes(xpath);
	}

	public static Element selectSingleNode(Node node, String xpath) {
		xpath = adjustXPath(node.getDocument(), xpath);
		// The cast throws a ClassCastException if the expression selects a non-element node such
		// as an attribute or text.
		return (Element) node.selectSingleNode(xpath);
	}

	public static void adjustNamespace(Element elem) {
		Document doc = elem.getDocument();
		if (doc != null) {
			Element root = doc.getRootElement();
			if (JASPER_NS_URI.equals(root.getNamespaceURI())) {
				addJasperNamespace(elem);
			}
		}
	}

	private static void addJasperNamespace(Element elem) {
		// An empty prefix puts the element in the default namespace; the loop then repeats this
		// for every descendant element.
		elem.setQName(QName.get(elem.getName(), "", JASPER_NS_URI)); //$NON-NLS-1$

		for (Iterator<?> i = elem.elementIterator(); i.hasNext();) {
			addJasperNamespace((Element) i.next());
		}
	}

	private static String adjustXPath(Document doc, String xpath) {
		Element root = doc.getRootElement();
		if (JASPER_NS_URI.equals(root.getNamespaceURI())) {
			// For example, "${band}/${textField}" becomes two wildcard steps whose predicates test
			// local name and namespace URI, so any prefix the file uses still matches.
			StrSubstitutor subst = new StrSubstitutor(
					QualifiedLookup.INSTANCE);
			return subst.replace(xpath);
		}

		StrSubstitutor subst = new StrSubstitutor(UnqualifiedLookup.INSTANCE);
		return subst.replace(xpath);
	}

	/**
	 * Returns each placeholder name unchanged, so "${band}/${textField}" becomes "band/textField"
	 * for documents without the namespace.
	 */
	private static final class UnqualifiedLookup extends StrLookup {

		private static final StrLookup INSTANCE = new UnqualifiedLookup();

		@Override
		public String lookup(String key) {
			return key;
		}

	}

	private static final class QualifiedLookup extends StrLookup {

		private static final StrLookup INSTANCE = new QualifiedLookup();

		@Override
		public String lookup(String key) {
			StringBuilder builder = new StringBuilder();
			builder.append("*["); //$NON-NLS-1$
			builder.append("local-name(.) = '"); //$NON-NLS-1$
			builder.append(key);
			builder.append("' and namespace-uri(.) = '"); //$NON-NLS-1$
			builder.append(JASPER_NS_URI);
			builder.append("']"); //$NON-NLS-1$
			return builder.toString();
		}

	}

}
