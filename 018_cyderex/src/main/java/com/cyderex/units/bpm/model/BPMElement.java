/*
 * Wraps one dom4j element of a BPM model file, together with the RTXManager it was loaded with.
 * Attributes are read with an empty-string default, and a prefixed name is resolved through a
 * fixed prefix-to-namespace table. The prototype flag is read once, at construction, from the
 * document root. Subclasses can override postInit for work that must wait until other model
 * objects exist, and can use the makeUnmodifiable helpers to expose read-only collections.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.QName;

public class BPMElement {

	/**
	 * Prefix-to-namespace table used by getAttribute; only "gr" is registered, so any other prefix
	 * looks up a null namespace.
	 */
	private static final Map NAMESPACES = new HashMap();
	protected final Element element;
	protected final RTXManager rtx;
	protected final boolean prototype;

	static {
		NAMESPACES.put("gr", "http://www.cyderex.com/2006/WebML/Graph");
	}
	
	protected BPMElement(Element element, RTXManager rtx) throws RTXException {
		this.element = element;
		this.rtx = rtx;
		// Only the exact string "true" gives a prototype element; a missing attribute or any other
		// value gives false. The model loader stamps this attribute on the root before it builds
		// nodes.
		this.prototype = "true".equals(element.getDocument().getRootElement()
				.valueOf("@prototype"));
	}

	/**
	 * Empty hook. The model loader calls it on each Process only after every pool of the
	 * configuration has been built.
	 */
	protected void postInit() throws RTXException {
	}

	public String getAttribute(String name) {
		// indexOf > 0 means a colon that is not the first character, so ":x" falls through to a
		// plain lookup. Either path returns "" when the attribute is missing.
		if(name.indexOf(":") > 0) {
			String ns = (String)NAMESPACES.get(StringUtils.substringBefore(name, ":"));
			return element.attributeValue(QName.get(name, ns), "");
		}
		return element.attributeValue(name, "");
	}

	public String getName() {
		return getAttribute("name");
	}

	public String getDescription() {
		// Empty Description text is reported as null rather than "".
		return StringUtils.defaultIfEmpty(element.valueOf("Description"), null);
	}

	protected String getDescriptionBundleKey() {
		if(StringUtils.isBlank(element.valueOf("Description"))) {
			return null;
		}
		List tokens = new ArrayList();
		// Walks up from this element to, but not including, a BPMProject ancestor, or to the root
		// if there is none, prepending each @name. A Parameters element is skipped by stepping to
		// its parent, so its name never appears. Example: Process "Order Flow" > Lane "Sales" >
		// Task "Check" gives "orderflow.sales.check.description".
		for (Element node = element; node != null
				&& !node.getName().equals("BPMProject"); node = node
				.getParent()) {
			if (node.getName().equals("Parameters")) {
				node = node.getParent();
			}
			tokens.add(0, node.valueOf("@name"));
		}
		tokens.add("description");
		return StringUtils.remove(StringUtils.join(tokens, "."), " ")
				.toLowerCase();
	}

	public String getId() {
		return getAttribute("id");
	}
	
	protected List makeUnmodifiable(List list) {
		// A null list stays null, and an empty list is replaced by the shared empty list.
		if(list == null) {
			return null;
		}
		if(list.isEmpty()) {
			return ListUtils.EMPTY_LIST;
		}
		return ListUtils.unmodifiableList(list);
	}
	
	protected Set makeUnmodifiable(Set set) {
		if(set == null) {
			return null;
		}
		if(set.isEmpty()) {
			return SetUtils.EMPTY_SET;
		}
		return SetUtils.unmodifiableSet(set);
	}
	
	public String getNameAndId() {
		String name = getName();
		String id = getId();
		// Keeps only the part after the last '#' when '#' is not the first character. Example:
		// name "Check" and id "p#t1" give "Check[t1]"; a blank name gives just "t1".
		if(id.indexOf("#")>0) {
			id = StringUtils.substringAfterLast(id, "#");
		}
		if(StringUtils.isBlank(name)) {
			return id;
		}
		return new StringBuffer(String.valueOf(name))
				.append("[").append(id).append("]").toString();
	}
	
	public boolean isPrototype() {
		return prototype;
	}
}
