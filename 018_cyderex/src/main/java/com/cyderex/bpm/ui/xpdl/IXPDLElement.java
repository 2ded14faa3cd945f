/*
 * Declares the accessors every XPDL element offers and, in HeaderInfo, parses a Package or
 * WorkflowProcess header from dom4j. createHeaderInfo merges the leaf entries of the header and of
 * RedefinableHeader into one map kept in insertion order. It takes Description and Documentation
 * from the header and falls back to the element itself.
 */
package com.cyderex.bpm.ui.xpdl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * An element read from an XPDL document: an id, a name and its two comment texts.
 */
public interface IXPDLElement {

	XPDLProject getProject();

	String getId();

	String getName();

	String getDocumentation();

	String getDescription();

	/**
	 * The header of a Package (PackageHeader) or of a WorkflowProcess (ProcessHeader), with its
	 * RedefinableHeader. Description and Documentation are kept apart; the other simple header
	 * entries (Vendor, Created, Author, Version, …) are the header properties, by element name.
	 */
	public static final class HeaderInfo {

		public final String documentation;

		public final String description;

		private final Map<String, String> headerProperties;

		private HeaderInfo(String documentation, String description, Map<String, String> headerProperties) {
			this.documentation = documentation;
			this.description = description;
			this.headerProperties = Collections.unmodifiableMap(headerProperties);
		}

		public Map<String, String> getHeaderProperties() {
			return headerProperties;
		}

		public static HeaderInfo createHeaderInfo(final Element element) {
			// The union matches either header; if both are present, selectSingleNode returns the
			// first one found.
			final Element header = (Element) element.selectSingleNode("XPDL_NS:PackageHeader|XPDL_NS:ProcessHeader");
			final Map<String, String> properties = new LinkedHashMap<String, String>();
			if (header != null) {
				fillProperties(header, properties);
			}
			final Element redefinableHeader = (Element) element.selectSingleNode("XPDL_NS:RedefinableHeader");
			if (redefinableHeader != null) {
				// Filled after the header, so a same-named entry in RedefinableHeader overwrites
				// the header's value but keeps the position it got first.
				fillProperties(redefinableHeader, properties);
			}
			final String description = firstNotEmpty(header, element, "string(XPDL_NS:Description)");
			String documentation = firstNotEmpty(header, element, "string(XPDL_NS:Documentation)");
			// When neither the header nor the element has a Documentation, the one nested under
			// Object is used; that may also be empty.
			if (StringUtils.isEmpty(documentation)) {
				documentation = element.valueOf("string(XPDL_NS:Object/XPDL_NS:Documentation)");
			}
			return new HeaderInfo(documentation, description, properties);
		}

		private static String firstNotEmpty(final Element header, final Element element, final String xpath) {
			final String value = header != null ? header.valueOf(xpath) : null;
			// string(...) gives an empty string, not null, for a missing node, so emptiness
			// decides the fallback to the element.
			return StringUtils.isNotEmpty(value) ? value : element.valueOf(xpath);
		}

		private static void fillProperties(final Element header, final Map<String, String> properties) {
			for (Object child : header.elements()) {
				final Element elem = (Element) child;
				final String name = elem.getName();
				// Entries with child elements are skipped, so only leaf entries become properties.
				if ("Description".equals(name) || "Documentation".equals(name) || !elem.elements().isEmpty()) {
					continue;
				}
				// The text is trimmed; a repeated element name keeps only its last value.
				properties.put(name, elem.getTextTrim());
			}
		}
	}
}
