/*
 * Base class for every process model element, adding process-specific lookups on top of MFElement.
 * Nearly every lookup is an XPath relative to this element, run through selectSingleElement or
 * selectElements, with compiled expressions kept in one static map shared by all instances.
 * getClipboardHandler routes the type from getPublicType to the handler registered for the model
 * id. The protected helpers ordered, selectChildren and selectByKey let subclasses build their
 * child lists.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IDescription;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.UnknownClipboardHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.XPath;

/**
 * Base of every element of a process model (model id "bpm"). All elements share one XPath cache;
 * clipboard handlers are the ones registered for the model id.
 */
public abstract class BPMElement extends MFElement implements IBPMElement {

	private static final Map<String, XPath> XPATH_CACHE = new HashMap<String, XPath>();

	public BPMElement(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * The QName of a qualified name of the process model ("Pool", "gr:x", ...).
	 */
	protected final static QName getQName(String qualifiedName) {
		return MFElementHelper.getQName(qualifiedName, MODEL_ID);
	}

	protected final Map<String, XPath> getXPathCache() {
		return XPATH_CACHE;
	}

	public IMFClipboardHandler getClipboardHandler() {
		return getClipboardHandler(getPublicType());
	}

	/**
	 * The lookup uses the exact class. An unregistered type falls back to the unknown handler.
	 */
	public IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> publicType) {
		Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers = MFRegistry.getClipboardHandlers(getModelId());
		// A model id with no registry map is handled like a missing entry, so null is never
		// returned.
		IMFClipboardHandler result = handlers != null ? handlers.get(publicType) : null;
		return result != null ? result : UnknownClipboardHandler.INSTANCE;
	}

	public IBPMProject getBPMProject() {
		// The root element must be a BPMProject; any other root throws ClassCastException here.
		return (IBPMProject) getRootElement();
	}

	/**
	 * The nearest pool this element is in (itself for a pool); null in an embedded process that
	 * is not inside a pool, or in a detached element.
	 */
	public IPool getPool() {
		// On the ancestor-or-self axis, [1] is the nearest match, so the innermost enclosing pool
		// is returned.
		return selectSingleElement("ancestor-or-self::Pool[1]");
	}

	public ILane getLane() {
		return selectSingleElement("ancestor-or-self::Lane[1]");
	}

	/**
	 * The path of the element that an editor opens for this element: the nearest embedded
	 * process whose subprocess has a standalone editor, else the process root.
	 */
	public String getRootXPath() {
		// string() of a missing attribute is empty, so only subprocesses flagged 'true' qualify,
		// and [1] picks the nearest of them.
		IMFElement standalone = selectSingleElement("ancestor-or-self::EmbeddedProcess[string(../@gr:hasStandaloneEditor) = 'true'][1]");
		return standalone != null ? standalone.getXPath() : "/BPMProject"; //$NON-NLS-1$
	}

	public IDescription getDescription() {
		// Description, AnalystNotes and ProjectDocumentation are looked up among direct children
		// only.
		return selectSingleElement("Description");
	}

	public IAnalystNotes getAnalystNotes() {
		return selectSingleElement("AnalystNotes");
	}

	public IProjectDocumentation getProjectDocumentation() {
		return selectSingleElement("ProjectDocumentation");
	}

	public List<IMessageFlow> getOutgoingMessageFlowList() {
		return selectElements("MessageFlow");
	}

	/**
	 * The child elements whose model element is of the given type.
	 */
	protected final <T extends IMFElement> List<T> selectChildren(Class<T> type) {
		List<T> children = new ArrayList<T>();
		for (IMFElement child : this.<IMFElement> selectElements("*")) {
			// Children of other types are skipped; the kept ones stay in the order selectElements
			// returns them.
			if (type.isInstance(child)) {
				children.add(type.cast(child));
			}
		}
		return children;
	}

	/**
	 * The elements in the order of the ids in the order attribute (space separated); the elements
	 * that it does not name follow in document order.
	 */
	protected static final <T extends IMFElement> List<T> ordered(List<T> elems, String order) {
		List<T> result = new ArrayList<T>();
		List<T> rest = new ArrayList<T>(elems);
		// Example: elements with ids a, b, c and order " c a " give c, a, b. An id in order that
		// matches no element is ignored, and a repeated id takes nothing the second time.
		for (String id : order.trim().split("\\s+")) {
			for (T e : rest) {
				if (id.equals(e.valueOf("@id"))) {
					result.add(e);
					rest.remove(e);
					// Stop right after the removal: going on with the for-each over rest after
					// removing from it would throw ConcurrentModificationException.
					break;
				}
			}
		}
		result.addAll(rest);
		return result;
	}

	/**
	 * The elements registered under the key for this element's id.
	 */
	@SuppressWarnings("unchecked")
	protected final <T extends IMFElement> List<T> selectByKey(String key) {
		String id = valueOf("@id");
		List<T> result = new ArrayList<T>();
		// An element with no id attribute yields an empty list without any lookup.
		if (id.length() == 0) {
			return result;
		}
		List<IMFElement> elems = getElementsByKey(key, id);
		if (elems != null) {
			for (IMFElement e : elems) {
				// The cast is unchecked, so a wrong T fails with ClassCastException only where the
				// caller uses an element.
				result.add((T) e);
			}
		}
		return result;
	}
}
