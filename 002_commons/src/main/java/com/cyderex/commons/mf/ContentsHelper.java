/*
 * Serializes a dom4j element subtree to a pretty-printed UTF-8 XML string. It leaves out nested
 * elements that their clipboard handler reports as usable multi-file roots for the given tags.
 * toXMLString first runs cleanUp, which changes the caller's tree in place: it gathers the
 * namespaces used by accepted elements and attributes, drops whitespace-only text, and redeclares
 * those namespaces on the top element. The writer then applies the same accept methods as output
 * filters. createClipboardHandlersMap builds the qualified-name-to-handler map that the
 * constructor takes.
 */
package com.cyderex.commons.mf;

import com.google.common.base.Predicate;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.runtime.Assert;

public class ContentsHelper implements IMFWriterFilter {

	protected final Collection<String> tags;
	
	protected final Element element;
	
	protected final Map<String, IMFClipboardHandler> clipboardHandlersMap;
	
	protected final String modelId;
	
	public ContentsHelper(Element element, Collection<String> tags, Map<String, IMFClipboardHandler> clipboardHandlersMap, String modelId) {
		this.modelId = modelId;
		this.element = element; 
		// When tags is null, accept skips the handler check, so every element is written.
		this.tags = tags!=null? Collections.unmodifiableCollection(tags) : null;
		this.clipboardHandlersMap = clipboardHandlersMap;
	}

	public final String toXMLString() throws IOException {
		return doToXMLString(this);
	}

	/**
	 * Creates clipboard handler map to be used for accept method.
	 *
	 * @param inputModel  the input model to retrieve the proper clipboard handler
	 * @param folderQualifiedNames the list of folder qualified names
	 * @return clipboard handler map
	 */
	public final static Map<String, IMFClipboardHandler> createClipboardHandlersMap(IMFRootElement inputModel, List<String> folderQualifiedNames) {
		Map<String, IMFClipboardHandler> clipboardHandlersMap = new HashMap<String, IMFClipboardHandler>();
		IMFClipboardHandler genericClipboardHandler = inputModel.getClipboardHandler();
		MFFactory factory = MFRegistry.getModelFactory(inputModel.getModelId());
		for (String qualifiedName : folderQualifiedNames) {
			// A qualified name listed twice fails this assertion instead of replacing the earlier
			// handler.
			Assert.isTrue(clipboardHandlersMap.get(qualifiedName) == null, IMFClipboardHandler.class.getName() + " is already registered for qualified name :" + qualifiedName);
			Class<? extends IMFElement> publicType = factory.getPublicTypeByQualifiedName(qualifiedName);
			Assert.isNotNull(publicType, "Public type not found for qualified name '" + qualifiedName + "'");
			IMFClipboardHandler clipboardHandler = genericClipboardHandler.getClipboardHandler(publicType);
			// A missing handler is only logged and is still stored as null. accept then keeps
			// elements with that name, because null is not an AbstractMFClipboardHandler.
			if (clipboardHandler == null) {
				Logs.logError(IMFClipboardHandler.class.getName() + " not found for public type '" + publicType + "'");
			} 
			clipboardHandlersMap.put(qualifiedName, clipboardHandler);
		}
		return clipboardHandlersMap;
	}

	private final static String doToXMLString(ContentsHelper filter) throws IOException {
		StringWriter writer = new StringWriter();
		try {
			// Cleanup must run before writing so that the namespace declarations and the removed
			// whitespace show up in the output.
			cleanUp(filter.element, filter);
			OutputFormat outFormat = OutputFormat.createPrettyPrint();
			outFormat.setEncoding("UTF-8");
			outFormat.setSuppressDeclaration(false);
			outFormat.setPadText(false);
			XMLWriter xmlWriter = Documents.newFilteredXmlWriter(outFormat, new Predicate<Element>() {
				public boolean apply(Element input) {
					return filter.accept(input);
				}
			}, new Predicate<Attribute>() {
				public boolean apply(Attribute input) {
					return filter.accept(input);
				}
			});
			xmlWriter.setWriter(writer);
			// Characters above 127 are written as character references, which keeps the output
			// within ASCII.
			xmlWriter.setMaximumAllowedCharacter(127);
			// When the element is of the model's root type, the whole document is written,
			// including its XML declaration. Otherwise only the subtree is written.
			if (MFRegistry.getModelFactory(filter.modelId).getRootTypeClassQualifiedName().equals(filter.element.getQualifiedName())) {
				xmlWriter.write(filter.element.getDocument());
			} else {
				xmlWriter.write(filter.element);
			}
			xmlWriter.flush();
			xmlWriter.close();
			writer.flush();
		} finally {
			IOUtils.closeQuietly(writer);
		}
		// Leading whitespace from the pretty printer is stripped, so the text starts at the first
		// markup.
		return StringUtils.stripStart(writer.toString(), null);
	}

	private final static void cleanUp(Element dom4jElement, IMFWriterFilter filter) {
		Set<Namespace> namespaceSet = new HashSet<Namespace>();
		// Adjacent text nodes are merged first, so the blank-text check sees whole runs of text.
		dom4jElement.normalize();
		cleanUp(dom4jElement, filter, namespaceSet);
		List<Namespace> namespaceList = new ArrayList<Namespace>(namespaceSet);
		Collections.sort(namespaceList, new Comparator<Namespace>() {
			public int compare(Namespace o1, Namespace o2) {
				String s1 = o1 != null ? o1.getPrefix() + " " + o1.getURI() : "";
				String s2 = o2 != null ? o2.getPrefix() + " " + o2.getURI() : "";
				return s1.compareTo(s2);
			}
		});
		// Every namespace declaration on the top element is removed here. Only the collected ones
		// are added back below.
		Iterator<?> nodeIter = dom4jElement.nodeIterator();
		while (nodeIter.hasNext()) {
			Node node = (Node) nodeIter.next();
			if (node instanceof Namespace) {
				nodeIter.remove();
			}
		}
		for (Namespace ns : namespaceList) {
			dom4jElement.add(ns);
		}
	}

	private final static void cleanUp(Element dom4jElement, IMFWriterFilter filter, Set<Namespace> namespaceSet) {
		// A rejected element is skipped together with its whole subtree, so neither its namespaces
		// nor its whitespace text are processed.
		if (!filter.accept(dom4jElement)) {
			return;
		}

		Namespace ns = dom4jElement.getNamespace();
		if (!namespaceSet.contains(ns)) {
			if (isUsefullNamespace(ns)) {
				namespaceSet.add(ns);
			}
		}

		Iterator<?> attributeIter = dom4jElement.attributeIterator();
		while (attributeIter.hasNext()) {
			Attribute attribute = (Attribute) attributeIter.next();
			ns = attribute.getNamespace();
			if (!namespaceSet.contains(ns)) {
				if (isUsefullNamespace(ns)) {
					namespaceSet.add(ns);
				}
			}
		}
		// The check reads only this element's own xml:space attribute, and each child evaluates
		// its own.
		boolean isPreserve = "preserve".equals(dom4jElement.valueOf("@xml:space"));
		Iterator<?> nodeIter = dom4jElement.nodeIterator();
		while (nodeIter.hasNext()) {
			Node node = (Node) nodeIter.next();
			if (!(node instanceof Namespace)) {
				if (node instanceof Element) {
					Element child = (Element) node;
					cleanUp(child, filter, namespaceSet);
				} else if (node instanceof Text && !isPreserve) {
					Text text = (Text) node;
					String textValue = text.getText();
					if (StringUtils.isBlank(textValue)) {
						// Removing through the iterator avoids a concurrent-modification failure
						// during the walk.
						nodeIter.remove();
					}
				}
			}
		}

	}

	private final static boolean isUsefullNamespace(Namespace namespace) {
		// The empty namespace, the xml namespace and blank URIs are excluded because they need no
		// declaration.
		if (namespace == null || namespace.equals(Namespace.NO_NAMESPACE) || namespace.equals(Namespace.XML_NAMESPACE) || StringUtils.isBlank(namespace.getURI())) {
			return false;
		}
		return true;
	}

	public boolean accept(Element elem) {
		// The element being serialized is always accepted, even if its handler would treat it as a
		// multi-file root.
		if(element!=elem && tags!=null) {
			String elemQName = elem.getQualifiedName();
			IMFClipboardHandler clipboardHandler = clipboardHandlersMap.get(elemQName);
			if (clipboardHandler instanceof AbstractMFClipboardHandler) {
				// Returns false when the handler says this child can serve as a multi-file root
				// for the tags, which keeps the child out of this output.
				return !((AbstractMFClipboardHandler)clipboardHandler).canBeUsedAsMultiFileRootElement(elem, tags);
			}
		}
		return true;
	}

	/**
	 * Attributes are never filtered.
	 */
	public boolean accept(Attribute attribute) {
		return true;
	}
}
