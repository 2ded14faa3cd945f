/*
 * Root element of a signal model. Besides selecting its parameters, analyst notes and project
 * documentation by child name, it keeps four indexes over the whole document: elements by id
 * attribute, ids grouped under getFinalId, elements by QName, and an XPath key cache. Each
 * register method has an unregister partner, and the plural forms apply the single form to a
 * subtree in pre-order, visiting child Elements only. Every index is keyed on the model element
 * that bind returns for a dom4j Element. An element that binds to null is never indexed, and
 * removal only finds the object that was registered. It also holds the model's updater and id
 * provider.
 */
package com.cyderex.bpm.signal.internal.model;

import com.cyderex.bpm.signal.model.IAnalystNotes;
import com.cyderex.bpm.signal.model.IParameter;
import com.cyderex.bpm.signal.model.IProjectDocumentation;
import com.cyderex.bpm.signal.model.ISignal;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKeyCache;
import com.cyderex.commons.mf.operations.MFUpdater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

public class Signal extends BPMSignalElement implements ISignal  {
    public static final QName QNAME = getQName("Signal", "bpmsignal");
	private static final Class<ISignal> PUBLIC_TYPE = ISignal.class;
	
	public Signal(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISignal> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IParameter> getParameterList() {
		return selectElements("Parameter", null);
	}

	public IAnalystNotes getAnalystNotes() {
		return (IAnalystNotes)selectSingleElement("AnalystNotes", null);
	}

	public IProjectDocumentation getProjectDocumentation() {
		return (IProjectDocumentation)selectSingleElement("ProjectDocumentation", null);
	}


    /**
     * At most one element per id; registering a second element with the same id replaces the
     * first.
     */
    private final Map<String, IMFElement> elementsById = new HashMap<>();
    /**
     * Maps each final id to every distinct raw id that produced it; a group disappears once its
     * last id is unregistered.
     */
    private final Map<String, Set<String>> idsByFinalId = new HashMap<>();
    /**
     * Sets are created on first use and stay in the map even after unregisterQName empties them.
     */
    private final Map<QName, Set<IMFElement>> elementsByQName = new HashMap<>();
    /**
     * Built from the key definitions that MFRegistry holds under bpmsignal.
     */
    private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("bpmsignal"));

    private final MFUpdater modelUpdater = new MFUpdater("bpmsignal", this);

    
    /**
     * Null until setIdProvider is called; getIdProvider returns it as is.
     */
    private IMFIdProvider idProvider;

    public final MFUpdater getModelUpdater() {
        return modelUpdater;
    }

    public final IMFIdProvider getIdProvider() {
        return idProvider;
    }

    public final void setIdProvider(IMFIdProvider idProvider) {
        this.idProvider = idProvider;
    }
 
    /**
     * A null or unregistered id gives null.
     */
    public final IMFElement getElementById(String id) {
        if (id == null)
            return null;

        return elementsById.get(id);
    }

    public final Collection<IMFElement> getElementsWithId() {
        // Returns a fresh snapshot: an element registered under two ids appears once, and later
        // registrations do not change the returned set.
        return new HashSet<>(elementsById.values());
    }

    /**
     * The name is turned into a bpmsignal QName. Null input gives null, an unknown name gives an
     * empty set, and a known name gives a read-only view that reflects later registrations.
     */
    public final Set<IMFElement> getElementsByQName(String qname) {
        if (qname == null)
            return null;
        Set<IMFElement> elems = elementsByQName.get(getQName(qname));
        if (elems != null)
            return Collections.unmodifiableSet(elems);
        return Collections.emptySet();
    }

    /**
     * Splits on space, tab, newline and carriage return, keeps input order and skips unknown ids;
     * for "p1 nope p1" the result holds p1's element twice.
     */
    public final List<IMFElement> getElementsById(String ids) {
        List<IMFElement> elems = new ArrayList<>();

        StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
        while (tokenizer.hasMoreTokens()) {
            String id = tokenizer.nextToken();
            IMFElement elem = elementsById.get(id);
            if (elem != null)
                elems.add(elem);
        }
        return elems;
    }

    /**
     * Concatenates the sets for each name in token order. Order inside one set follows HashSet
     * iteration, and a repeated name adds its elements again.
     */
    public final List<IMFElement> getElementsByQNames(String qnames) {
        List<IMFElement> elems = new ArrayList<>();

        StringTokenizer tokenizer = new StringTokenizer(qnames, " \t\n\r");
        while (tokenizer.hasMoreTokens()) {
            String qname = tokenizer.nextToken();
            Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
            if (qelems != null)
                elems.addAll(qelems);
        }
        return elems;
    }

    public final List<IMFElement> getElementsByKey(String name, String value) {
        // Copies the cache result into a new list, so callers may change the list without touching
        // the cache.
        return new ArrayList<IMFElement>(xpathKeyCache.get(name, value));
    }

    public final Set<String> getIdsByFinalId(String id) {
        // Normalizes through getFinalId first, so any raw id of a group returns the whole group.
        // The result is always a new, modifiable set, and it is empty when no group exists.
        String finalId = getFinalId(id);
        Set<String> ids = idsByFinalId.get(finalId);
        if (ids != null)
            return new HashSet<>(ids);
        return new HashSet<>();
    }

    public final Map<String, Set<String>> getIdsByFinalIdMap() {
        // Copies only the outer map; the inner sets are the index's own and still change as ids
        // are registered.
        return Collections.unmodifiableMap(new HashMap<>(idsByFinalId));
    }

    /**
     * The framework's names for the QName index (the elements of one or several qualified names)
     * and for the check whether an attribute change touches an XPath key.
     */
    @SuppressWarnings("unchecked")
    public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
        // The cast is unchecked, so a T that the stored elements do not implement fails only when
        // an element is read.
        return (Set<T>) getElementsByQName(qualifiedName);
    }

    protected final List<IMFElement> getElementsByQualifiedNames(String qnames) {
        return getElementsByQNames(qnames);
    }

    protected final boolean affectKeys(String attributeQName, Element elem) {
        return xpathKeyCache.affectKeys(attributeQName, bind(elem));
    }

    public final void registerId(Element elem) {
        if (elem == null)
            return;

        IMFElement modelElem = bind(elem);
        if (modelElem == null)
            return;

        // A missing id attribute defaults to the empty string and is skipped, so elements without
        // ids stay out of both id indexes.
        String id = elem.attributeValue("id", "");
        if (!id.equals("")) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Registering id= '" + id + "'");
                LOG.trace(modelElem);
            }
            elementsById.put(id, modelElem);

            // Example: registering ids a and b that share one final id f yields f→{a, b} in
            // idsByFinalId.
            String finalId = getFinalId(id);
            Set<String> ids = idsByFinalId.get(finalId);
            if (ids == null) {
                ids = new HashSet<>();
                idsByFinalId.put(finalId, ids);
            }
            ids.add(id);
        }
    }

    /**
     * Pre-order: the element itself, then each child Element recursively, skipping text and other
     * nodes. elem must not be null, because nodeCount is called on it directly.
     */
    public final void registerIds(Element elem) {
        registerId(elem);
        int n = elem.nodeCount();
        for (int i = 0; i < n; i++) {
            Node node = elem.node(i);
            if (node instanceof Element)
                registerIds((Element) node);
        }
    }

    public final void unregisterId(Element elem) {
        if (elem == null)
            return;

        IMFElement modelElem = bind(elem);
        if (modelElem == null)
            return;

        String id = elem.attributeValue("id", "");
        if (!id.equals("")) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Unregistering id= '" + id + "'");
                LOG.trace(modelElem);
            }
            // Identity check: if a later element took over this id, the id stays mapped to that
            // element. Example: A and then B are registered with id x; unregistering A leaves x→B.
            if (elementsById.get(id) == modelElem)
                elementsById.remove(id);

            String finalId = getFinalId(id);
            Set<String> ids = idsByFinalId.get(finalId);
            // The raw id leaves its final-id group only when no element holds it any more, and an
            // emptied group is dropped, keeping getIdsByFinalId in step with elementsById.
            if (ids != null && !elementsById.containsKey(id)) {
                ids.remove(id);
                if (ids.isEmpty())
                    idsByFinalId.remove(finalId);
            }
        }
    }

    /**
     * Same traversal as registerIds, with the same requirement that elem is not null.
     */
    public final void unregisterIds(Element elem) {
        unregisterId(elem);
        int n = elem.nodeCount();
        for (int i = 0; i < n; i++) {
            Node node = elem.node(i);
            if (node instanceof Element)
                unregisterIds((Element) node);
        }
    }

    public final void registerQName(Element elem) {
        if (elem == null)
            return;

        IMFElement modelElem = bind(elem);
        if (modelElem == null)
            return;

        QName qname = elem.getQName();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Registering qname= '" + qname + "'");
            LOG.trace(modelElem);
        }
        // Registering twice is harmless, because the set ignores an element that is already
        // present.
        Set<IMFElement> elems = elementsByQName.get(qname);
        if (elems == null) {
            elems = new HashSet<>();
            elementsByQName.put(qname, elems);
        }
        elems.add(modelElem);
    }

    public final void registerQNames(Element elem) {
        registerQName(elem);
        int n = elem.nodeCount();
        for (int i = 0; i < n; i++) {
            Node node = elem.node(i);
            if (node instanceof Element)
                registerQNames((Element) node);
        }
    }

    public final void registerKeys(Element elem) {
        if (elem == null)
            return;

        IMFElement modelElem = bind(elem);
        if (modelElem == null)
            return;

        // Keys are registered under the prefixed qualified name, while unregister needs only the
        // model element.
        xpathKeyCache.register(modelElem, elem.getQualifiedName());

        // Unlike registerIds, the descent happens after the bind check, so the children of an
        // element that binds to null are not visited at all.
        int n = elem.nodeCount();
        for (int i = 0; i < n; i++) {
            Node node = elem.node(i);
            if (node instanceof Element)
                registerKeys((Element) node);
        }
    }

    public final void unregisterQName(Element elem) {
        if (elem == null)
            return;

        IMFElement modelElem = bind(elem);
        if (modelElem == null)
            return;

        QName qname = elem.getQName();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Unregistering qname= '" + qname + "'");
            LOG.trace(modelElem);
        }
        Set<IMFElement> elems = elementsByQName.get(qname);
        // The emptied set is left in place; getElementsByQName then returns an empty view for that
        // name.
        if (elems != null)
            elems.remove(modelElem);
    }

    public final void unregisterQNames(Element elem) {
        unregisterQName(elem);
        int n = elem.nodeCount();
        for (int i = 0; i < n; i++) {
            Node node = elem.node(i);
            if (node instanceof Element)
                unregisterQNames((Element) node);
        }
    }

    public final void unregisterKeys(Element elem) {
        if (elem == null)
            return;

        IMFElement modelElem = bind(elem);
        if (modelElem == null)
            return;

        xpathKeyCache.unregister(modelElem);
        // As in registerKeys, an element that binds to null stops the descent, so its children
        // keep their key entries.
        int n = elem.nodeCount();
        for (int i = 0; i < n; i++) {
            Node node = elem.node(i);
            if (node instanceof Element)
                unregisterKeys((Element) node);
        }
    }

	public boolean isLeafRootElement() {
		return false;
	}

}
