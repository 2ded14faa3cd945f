/*
 * Supplies what every model element class shares: prefixed names, one XPath cache, clipboard
 * handler lookup by public type, and navigation to the project, the diagram root, comments and
 * properties. Subclasses add only getPublicType and typed child queries. The protected helpers
 * here build document-wide lookups by id reference and a child filter by type for elements whose
 * names vary.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.UnknownClipboardHandler;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.XPath;

/**
 * Base of all web project model elements. It holds the shared XPath cache; clipboard handlers
 * are looked up in the handlers registered for the model id.
 */
public abstract class WebMLElement extends MFElement implements IWebMLElement {

	/**
	 * A single static cache, shared by every instance and subclass through getXPathCache.
	 */
	private static final Map<String, XPath> XPATH_CACHE = new HashMap<String, XPath>();

	public WebMLElement(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * The QName of a qualified name of the web project model ("Page", "layout:Grid", ...).
	 */
	protected final static QName getQName(String qualifiedName) {
		// The prefix before the colon is resolved against this model's MODEL_ID, so a prefixed
		// name such as "layout:Grid" gets that prefix's namespace.
		return MFElementHelper.getQName(qualifiedName, MODEL_ID);
	}

	protected final Map<String, XPath> getXPathCache() {
		// Every instance of every subclass returns this same static map, so an entry stored
		// through it by one element is visible to all the others.
		return XPATH_CACHE;
	}

	public IMFClipboardHandler getClipboardHandler() {
		// The key is the subclass's getPublicType, so a Page looks up IPage.class.
		return getClipboardHandler(getPublicType());
	}

	/**
	 * The lookup uses the exact class. An unregistered type falls back to the unknown handler.
	 */
	public IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> publicType) {
		Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers = MFRegistry
				.getClipboardHandlers(getModelId());
		// When the model id has no registry, or the type has no entry, the lookup falls back to
		// UnknownClipboardHandler.INSTANCE.
		IMFClipboardHandler result = handlers != null ? handlers.get(publicType) : null;
		return result != null ? result : UnknownClipboardHandler.INSTANCE;
	}

	public IWebProject getWebProject() {
		return (IWebProject) getRootElement();
	}

	/**
	 * The path of the element whose diagram draws this element (the input of its graph editor): the
	 * nearest module, site view, module view, service view or data model, itself included, else the
	 * project (the topmost element).
	 */
	public String getRootXPath() {
		// On the reverse ancestor-or-self axis [1] is the nearest match, and not(parent::*) always
		// matches the topmost element, so some element is always found. For example, a Page in an
		// Area in a SiteView yields the SiteView's path.
		return selectSingleElement("ancestor-or-self::*[self::ContentModule or self::OperationModule or self::HybridModule or self::SiteView"
				+ " or self::ModuleView or self::ServiceView or self::DataModel or not(parent::*)][1]").getXPath();
	}

	public IComment getComment() {
		return selectSingleElement("Comment");
	}

	public List<IProperty> getPropertyList() {
		return selectElements("Property");
	}

	public Set<IMFElement> getElementsByQName(String qname) {
		IWebProject project = getWebProject();
		// A detached element has no index to query.
		return project != null ? project.getElementsByQName(qname) : Collections.<IMFElement> emptySet();
	}

	/**
	 * The id attribute of this element ("" when it has none).
	 */
	protected final String ownId() {
		return valueOf("@id");
	}

	/**
	 * The elements of the whole document with the given name whose attribute refers to this
	 * element's id, in document order.
	 */
	protected final <T extends IMFElement> List<T> selectByIdRef(String name, String attr) {
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("id", ownId());
		// The id is bound as the variable $id rather than spliced into the string, so quote
		// characters in an id cannot break the query; name and attr are spliced in and must be
		// plain names. For example, id p1 with name Link runs //Link[@to = $id] with $id = p1.
		return selectElements("//" + name + "[@" + attr + " = $id]", vars);
	}

	/**
	 * The child elements whose model element is of the given type (the sub-units of a unit, the
	 * sub-rules of a validation rule: their names come from the unit projects).
	 */
	protected final <T extends IMFElement> List<T> selectChildren(Class<T> type) {
		List<T> children = new ArrayList<T>();
		// Every element child is tested in document order; a new list is built on each call and
		// stays empty when no child matches.
		for (IMFElement child : this.<IMFElement> selectElements("*")) {
			if (type.isInstance(child)) {
				children.add(type.cast(child));
			}
		}
		return children;
	}

	/**
	 * The links of the given kind (Link, OKLink, KOLink) that lead to this element.
	 */
	protected final <T extends IMFElement> List<T> selectIncoming(String linkName) {
		return selectByIdRef(linkName, "to");
	}
}
