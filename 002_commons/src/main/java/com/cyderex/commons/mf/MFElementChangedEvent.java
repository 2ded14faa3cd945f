package com.cyderex.commons.mf;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Event that describes a hierarchical change to the model.
 */
public final class MFElementChangedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * Deltas indexed by type of elements.
     */
    private Map<Class<? extends IMFElement>, Set<IMFElementDelta>> deltasByType;

    /**
     * Added deltas indexed by type of elements.
     */
    private Map<Class<? extends IMFElement>, Set<IMFElementDelta>> addedDeltasByType;

    /**
     * Removed deltas indexed by type of elements.
     */
    private Map<Class<? extends IMFElement>, Set<IMFElementDelta>> removedDeltasByType;

    /**
     * Changed deltas indexed by type of elements.
     */
    private Map<Class<? extends IMFElement>, Set<IMFElementDelta>> changedDeltasByType;

    /**
     * Reordered deltas indexed by type of elements.
     */
    private Map<Class<? extends IMFElement>, Set<IMFElementDelta>> reorderedDeltasByType;

    /**
     * Deltas indexed by modified property name
     */
    private Map<String, Set<IMFElementDelta>> changeDeltasByAttributeName;

    /**
     * Set of affected RootElements
     */
    private Set<IMFRootElement> rootElems;

    /**
     * Set of parents of added / removed elements
     */
    private Set<IMFElement> parentsWithToggledChildren;

    /**
     * Creates a new <code>MFElementChangedEvent</code> on the given delta.
     * @param deltas the collection of deltas
     */
    public MFElementChangedEvent(Map<IMFElement, IMFElementDelta> deltas) {
        // The deltas are stored read-only, so listeners cannot add or remove entries through the
        // event. The wrapper is a view, so later changes to the caller's map still show through.
        // The lazily built indexes below keep whatever they saw when first built.
        super(Collections.unmodifiableMap(deltas));
    }

    /**
     * Returns the deltas that is the cause of this event.
     * @return the deltas
     */
    private Map<IMFElement, IMFElementDelta> getDeltas() {
        // The constructor always passes a map of this type to EventObject, so this unchecked cast
        // matches what was stored.
        return (Map<IMFElement, IMFElementDelta>) source;
    }

    /**
     * Returns the delta for the associated element.
     * @return the delta for this element, or <b>null</b> if there is none
     * @param elem the given element
     */
    public final IMFElementDelta getDelta(IMFElement elem) {
        return getDeltas().get(elem);
    }

    /**
     * Returns <b>true</b> if the associated element has an associated delta.
     * @return <b>true</b> if this element has an associated delta
     * @param elem the given element
     */
    public final boolean hasDelta(IMFElement elem) {
        return getDeltas().containsKey(elem);
    }

    /**
     * Returns <b>true</b> if the associated element has an associated delta of
     * the given kind.
     * @return <b>true</b> if this element has an associated delta of the given
     * kind
     * @param elem the given element
     * @param kind the given kind
     */
    public final boolean hasDelta(IMFElement elem, int kind) {
        IMFElementDelta delta = getDeltas().get(elem);
        // Kinds is a bit mask and kind may combine several bits; any shared bit counts, so kind
        // 0x11 matches both added and removed deltas.
        if (delta != null && (delta.getKinds() & kind) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns <b>true</b> if the given element is the parent of an added or
     * removed element.
     * @param elem the given element
     */
    public final boolean childAddedOrRemoved(IMFElement elem) {
        // Built on the first call and reused afterwards, so it reflects the deltas as they were at
        // that moment.
        if (parentsWithToggledChildren == null) {
            parentsWithToggledChildren = Sets.newHashSet();
            for (IMFElementDelta delta : getDeltas().values()) {
                // A removed element no longer has a parent, so its old parent is taken. Added
                // deltas contribute their current parent, as do reordered deltas moved to another
                // parent; changed deltas contribute nothing.
                if ((delta.getKinds() & IMFElementDelta.REMOVED) != 0) {
                    parentsWithToggledChildren.add(delta.getOldParentElement());
                }
                else if ((delta.getKinds() & IMFElementDelta.ADDED) != 0 || ((delta.getKinds() & IMFElementDelta.REORDERED) != 0
                        && delta.getOldParentElement() != delta.getElement().getParentElement())) {
                    parentsWithToggledChildren.add(delta.getElement().getParentElement());
                }
            }
        }
        return parentsWithToggledChildren.contains(elem);
    }

    /**
     * Returns <b>true</b> if the delta contains a least a delta for one element of
     * the given type.
     * @param type the given type
     */
    public final boolean hasDeltas(Class<? extends IMFElement> type) {
        return !getDeltas(type).isEmpty();
    }

    /**
     * Returns the collection of deltas associated to the given type.
     * @return the collection of deltas associated to the given type
     * @param type the given type
     */
    public final Set<IMFElementDelta> getDeltas(Class<? extends IMFElement> type) {
        // All six indexes are created together in registerDeltasByType, so testing this one field
        // is enough to know they all exist.
        if (deltasByType == null) {
            registerDeltasByType();
        }
        // Lookup uses the exact public type returned by getPublicType(); deltas of subtypes are
        // not merged in. A missing type yields an empty read-only set, never null.
        Set<IMFElementDelta> deltas = deltasByType.get(type);
        if (deltas != null) {
            return deltas;
        }
        return Collections.emptySet();
    }

    /**
     * Returns the collection of deltas associated to the given modified property name.
     * @return the collection of deltas associated to the given modified property name
     * @param attributeName the attribute name of the modified property
     */
    public final Set<IMFElementDelta> getDeltasByAttributeName(String attributeName) {
        // The attribute index is built along with the type indexes, so the same null check
        // applies.
        if (deltasByType == null) {
            registerDeltasByType();
        }
        Set<IMFElementDelta> deltas = changeDeltasByAttributeName.get(attributeName);
        if (deltas != null) {
            return deltas;
        }
        return Collections.emptySet();
    }

    /**
     * Returns the collection of deltas of given kind associated to the given type.
     * @return the collection of deltas of given kind associated to the given type
     * @param type the given type
     * @param kind the given kind
     */
    public final Set<IMFElementDelta> getDeltas(Class<? extends IMFElement> type, int kind) {
        if (deltasByType == null) {
            registerDeltasByType();
        }
        Map<Class<? extends IMFElement>, Set<IMFElementDelta>> specificDeltasByType = null;
        // Only single-bit kinds are accepted here. A combined mask such as 1 | 16 throws, unlike
        // hasDelta(elem, kind).
        switch (kind) {
            case IMFElementDelta.ADDED:
                specificDeltasByType = addedDeltasByType;
                break;
            case IMFElementDelta.REMOVED:
                specificDeltasByType = removedDeltasByType;
                break;
            case IMFElementDelta.CHANGED:
                specificDeltasByType = changedDeltasByType;
                break;
            case IMFElementDelta.REORDERED:
                specificDeltasByType = reorderedDeltasByType;
                break;
            default:
                throw new UnsupportedOperationException("Invalid kind of delta: " + kind);
        }
        Set<IMFElementDelta> deltas = specificDeltasByType.get(type);
        if (deltas != null) {
            return deltas;
        }
        return Collections.emptySet();
    }

    /**
     * Returns the collection of deltas of given kind.
     * @return the collection of deltas of given kind
     * @param kind the given kind
     */
    public final Set<IMFElementDelta> getDeltas(int kind) {
        if (deltasByType == null) {
            registerDeltasByType();
        }
        // A new mutable set is returned on each call, so callers may modify it without touching
        // the cached indexes.
        Set<IMFElementDelta> res = new HashSet<IMFElementDelta>();
        Map<Class<? extends IMFElement>, Set<IMFElementDelta>> specificDeltasByType = null;
        switch (kind) {
            case IMFElementDelta.ADDED:
                specificDeltasByType = addedDeltasByType;
                break;
            case IMFElementDelta.REMOVED:
                specificDeltasByType = removedDeltasByType;
                break;
            case IMFElementDelta.CHANGED:
                specificDeltasByType = changedDeltasByType;
                break;
            case IMFElementDelta.REORDERED:
                specificDeltasByType = reorderedDeltasByType;
                break;
            default:
                throw new UnsupportedOperationException("Invalid kind of delta: " + kind);
        }
        Collection<Set<IMFElementDelta>> collections = specificDeltasByType.values();
        if (collections != null) {
            for (Set<IMFElementDelta> deltas : collections) {
                if (deltas != null && !deltas.isEmpty()) {
                    res.addAll(deltas);
                }
            }
            return res;
        }
        return res;
    }

    /*
     * Register deltas by their type.
     */
    private final void registerDeltasByType() {
        // init
        this.deltasByType = Maps.newHashMap();
        this.addedDeltasByType = Maps.newHashMap();
        this.removedDeltasByType = Maps.newHashMap();
        this.changedDeltasByType = Maps.newHashMap();
        this.reorderedDeltasByType = Maps.newHashMap();
        this.changeDeltasByAttributeName = Maps.newHashMap();
        // register deltas by type
        for (Map.Entry<IMFElement, IMFElementDelta> entry : getDeltas().entrySet()) {
            // The index key is the public type of the element key, not anything read from the
            // delta.
            Class<? extends IMFElement> elemType = entry.getKey().getPublicType();
            IMFElementDelta delta = entry.getValue();
            registerDeltaByType(delta, elemType, this.deltasByType);
            // A delta carrying several kind bits is registered in every matching map. With kinds
            // 0x101 it appears under both added and changed.
            if ((delta.getKinds() & IMFElementDelta.ADDED) != 0) {
                registerDeltaByType(delta, elemType, this.addedDeltasByType);
            }
            if ((delta.getKinds() & IMFElementDelta.REMOVED) != 0) {
                registerDeltaByType(delta, elemType, this.removedDeltasByType);
            }
            if ((delta.getKinds() & IMFElementDelta.CHANGED) != 0) {
                registerDeltaByType(delta, elemType, this.changedDeltasByType);
                // Only changed deltas feed the attribute-name index. A null set of names
                // contributes nothing.
                Set<String> changedAttributeNames = delta.getChangedAttributeNames();
                if (changedAttributeNames != null) {
                    for (String changedAttributeName : changedAttributeNames) {
                        Set<IMFElementDelta> set = changeDeltasByAttributeName.get(changedAttributeName);
                        if (set == null) {
                            set = new HashSet<IMFElementDelta>();
                            changeDeltasByAttributeName.put(changedAttributeName, set);
                        }
                        set.add(delta);
                    }
                }
            }
            if ((delta.getKinds() & IMFElementDelta.REORDERED) != 0) {
                registerDeltaByType(delta, elemType, this.reorderedDeltasByType);
            }
        }
        // make the collections immutable
        for (Map.Entry<Class<? extends IMFElement>, Set<IMFElementDelta>> entry : this.deltasByType.entrySet()) {
            entry.setValue(Collections.unmodifiableSet(entry.getValue()));
        }
        for (Map.Entry<Class<? extends IMFElement>, Set<IMFElementDelta>> entry : this.addedDeltasByType.entrySet()) {
            entry.setValue(Collections.unmodifiableSet(entry.getValue()));
        }
        for (Map.Entry<Class<? extends IMFElement>, Set<IMFElementDelta>> entry : this.removedDeltasByType.entrySet()) {
            entry.setValue(Collections.unmodifiableSet(entry.getValue()));
        }
        for (Map.Entry<Class<? extends IMFElement>, Set<IMFElementDelta>> entry : this.changedDeltasByType.entrySet()) {
            entry.setValue(Collections.unmodifiableSet(entry.getValue()));
        }
        for (Map.Entry<Class<? extends IMFElement>, Set<IMFElementDelta>> entry : this.reorderedDeltasByType.entrySet()) {
            entry.setValue(Collections.unmodifiableSet(entry.getValue()));
        }
        for (Map.Entry<String, Set<IMFElementDelta>> entry : this.changeDeltasByAttributeName.entrySet()) {
            entry.setValue(Collections.unmodifiableSet(entry.getValue()));
        }
    }

    /**
     * The set for a type is created on first use, so the maps never hold empty sets.
     */
    private final void registerDeltaByType(IMFElementDelta delta, Class<? extends IMFElement> elemType,
            Map<Class<? extends IMFElement>, Set<IMFElementDelta>> map) {
        Set<IMFElementDelta> deltas = map.get(elemType);
        if (deltas == null) {
            deltas = new HashSet<IMFElementDelta>();
            map.put(elemType, deltas);
        }
        deltas.add(delta);
    }

    /**
     * Returns <b>true</b> if the given root element is present in at least one of the delta
     * @return <b>true</b> if the given root element is present in at least one of the delta
     * @param rootElem the given root element
     */
    public final boolean isRootAffected(IMFRootElement rootElem) {
        return getRootElements().contains(rootElem);
    }

    /**
     * Returns the collection of affected RootElements
     * @return the collection of affected RootElements
     */
    public final Set<IMFRootElement> getRootElements() {
        // Computed once on first use. Deltas without a root element are skipped, and the cached
        // set is read-only.
        if (rootElems == null) {
            rootElems = Sets.newHashSet();
            for (IMFElementDelta delta : getDeltas().values()) {
                IMFRootElement root = delta.getRootElement();
                if (root != null) {
                    rootElems.add(root);
                }
            }
            rootElems = Collections.unmodifiableSet(rootElems);
        }
        return Preconditions.checkNotNull(rootElems);
    }
}
