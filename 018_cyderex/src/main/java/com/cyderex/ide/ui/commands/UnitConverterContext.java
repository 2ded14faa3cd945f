/*
 * Holds the shared state for converting one model element, the old unit, into a unit of another
 * type while its contents are recopied through the clipboard machinery, and serves as the
 * ClipboardContext that the copy handlers call back into. The constructor takes a snapshot of the
 * old unit: the ids of its whole subtree, its incoming links, what kind of parent it has and the
 * projects its model references. As elements are recreated, registerId or either registerFullId
 * gives each one a fresh id that is not in usedIds and records the old and new ids in both maps.
 * replaceLocalIdRefs can only rewrite references to ids that were registered before it runs.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IDPrefixComponentType;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.SubUnitClipboardHandler;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.SelectionExpressionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

public class UnitConverterContext implements ClipboardContext {

    /**
     * Classifies where the old unit sits; the constructor picks the value from the parent's
     * qualified name or type, and publicType is the model interface for that place, null for
     * UNKNOWN.
     */
    public enum Used {
        CONTENT_UNIT(IContentUnit.class), OPERATION_UNIT(IOperationUnit.class), SUB_UNIT(
                ISubUnit.class), UNKNOWN(null);

        public final Class<? extends IMFElement> publicType;

        Used(Class<? extends IMFElement> publicType) {
            this.publicType = publicType;
        }

    }

    public final Used used;
    public final IMFIdProvider idProvider;
    public final IMFRootElement rootElement;
    /**
     * Computed once in the constructor and reused by every id-prefix lookup and sub-unit type
     * lookup.
     */
    private final IProject[] referencedProjects;
    public final String projectDir;
    /**
     * Together with newId2oldIdMap this forms an inverse pair, and every successful registration
     * writes both maps.
     */
    public final Map<String, String> oldId2newIdMap;
    public final Map<String, String> newId2oldIdMap;
    /**
     * Starts as a copy of the old subtree's ids, so new ids never reuse one of them; it grows with
     * each allocated id and is passed to getFirstFreeId as the set of ids to avoid.
     */
    private final Set<String> usedIds;
    /**
     * Keyed by new id and filled only for UNIT and SUB_UNIT prefix types; replaceLocalIdRefs reads
     * it to find a sub-unit's type.
     */
    private final Map<String, String> subUnitPathByUsedIds = new HashMap<String, String>();
    public final IUnitPropertyHolder tgElementType;
    public final IMFElement oldElement;
    public final IMFElement oldParent;
    private Set<ILinkParameter> linkParams;
    /**
     * Fixed after construction: the id attributes found in the old unit's DOM subtree.
     */
    private Set<String> copiedElementsIdSet;
    /**
     * Seeded with the old unit's incoming links, then extended with each registered element whose
     * public type is one of the three link types.
     */
    public final Set<IGenericLink> newInOutGenericLinks;
    /**
     * Old ids of the link elements that received new ids.
     */
    public final Set<String> oldLinkIdSet;
    public final List<IGenericLink> allIncLinks;
    /**
     * Maintained only through notifyCreatedElement and notifyUnCreatedElement.
     */
    private final Set<IMFElement> createdElements = new HashSet<IMFElement>();

    public UnitConverterContext(IMFElement oldUnit,
            IUnitPropertyHolder tgUnitType) {
        this.oldElement = oldUnit;
        this.tgElementType = tgUnitType;
        rootElement = oldUnit.getRootElement();
        referencedProjects = MFPlugin.getDefault().getReferencedProjects(
                getRootElement());
        this.idProvider = rootElement.getIdProvider();
        // Absolute path of the directory that contains the model file.
        projectDir = MFPlugin.getDefault().getFile(rootElement).getLocation()
                .toFile().getParentFile().getAbsolutePath();
        oldParent = oldUnit.getParentElement();
        oldId2newIdMap = new HashMap<String, String>();
        newId2oldIdMap = new HashMap<String, String>();
        // The name checks come before the type checks, so a parent named ContentUnits or
        // OperationUnits wins even if it is also an IUnit or ISubUnit.
        String parentQName = oldParent.getQName().getQualifiedName();
        if (parentQName.equals("ContentUnits")) {
            used = Used.CONTENT_UNIT;
        } else if (parentQName.equals("OperationUnits")) {
            used = Used.OPERATION_UNIT;
        } else if (oldParent instanceof IUnit
                || oldParent instanceof ISubUnit) {
            used = Used.SUB_UNIT;
        } else {
            used = Used.UNKNOWN;
        }
        linkParams = new HashSet<ILinkParameter>();
        copiedElementsIdSet = new HashSet<String>();
        newInOutGenericLinks = new HashSet<IGenericLink>();
        List<IGenericLink> allIncLinksTemp = new ArrayList<IGenericLink>();
        // Only an IUnit contributes incoming links; for any other element allIncLinks is empty.
        if (oldUnit instanceof IUnit) {
            allIncLinksTemp.addAll(((IUnit) oldUnit).getIncomingLinkList());
            allIncLinksTemp.addAll(((IUnit) oldUnit).getIncomingOKLinkList());
            allIncLinksTemp.addAll(((IUnit) oldUnit).getIncomingKOLinkList());
        }
        // Read-only view over the temporary list, which is not touched again after this point.
        this.allIncLinks = Collections.unmodifiableList(allIncLinksTemp);
        newInOutGenericLinks.addAll(allIncLinksTemp);
        oldLinkIdSet = new HashSet<String>();
        {
            // collect the ids of the unit and all of its descendants
            Set<Element> elems = new HashSet<Element>();
            MFAbstractClipboardContext.fillElementSet(elems,
                    ((MFElement) oldUnit).getDOMElement());
            for (Iterator<Element> i = elems.iterator(); i.hasNext();) {
                String id = i.next().attributeValue("id");
                // Elements without an id attribute are skipped.
                if (id != null) {
                    copiedElementsIdSet.add(id);
                }
            }
        }

        // A separate copy, so ids added later never appear in copiedElementsIdSet.
        usedIds = new HashSet<String>(copiedElementsIdSet);
    }

    /** The project of the model the unit is converted in. */
    public IProject getProject() {
        return MFPlugin.getDefault().getFile(rootElement).getProject();
    }

    public IProject[] getReferencedProjects() {
        return referencedProjects;
    }

    /**
     * Allocates a new id for elem from the prefix that belongs to subUnitPath, under parentId. If
     * no prefix or component type is found, or the provider yields no id, it returns silently,
     * leaving elem's id unchanged and recording nothing.
     */
    public void registerId(IMFElement oldElem, IMFElement elem,
            String subUnitPath, String parentId) {
        String oldId = oldElem.valueOf("@id");
        Pair<String, IDPrefixComponentType> prefixInfo = WRClipboardContext
                .getIdPrefix(subUnitPath, getReferencedProjects());
        if (prefixInfo == null || prefixInfo.first == null
                || prefixInfo.second == null) {
            return;
        }
        String idPrefix = prefixInfo != null ? prefixInfo.first : null;
        Pair<String, Integer> id = idPrefix != null ? idProvider
                .getFirstFreeId(parentId, idPrefix, usedIds, true) : null;
        if (id == null || id.first == null) {
            return;
        }
        String newId = id.first;
        // Recorded immediately so that the next allocation in the same conversion skips this id.
        usedIds.add(newId);
        // Only unit and sub-unit ids remember their path, which replaceLocalIdRefs later uses to
        // resolve the sub-unit type.
        if (prefixInfo.second == WRClipboardContext.UNIT
                || prefixInfo.second == WRClipboardContext.SUB_UNIT) {
            subUnitPathByUsedIds.put(newId, subUnitPath);
        }
        ((MFElement) elem).setAttribute("id", newId);
        oldId2newIdMap.put(oldId, newId);
        newId2oldIdMap.put(newId, oldId);
        if (GENERIC_LINK_PUBLIC_TYPES.contains(elem.getPublicType())) {
            newInOutGenericLinks.add((IGenericLink) elem);
            oldLinkIdSet.add(oldId);
        }
    }

    /**
     * Walks input and then each of its child elements recursively, depth first. For each MFElement
     * it rewrites id-reference attributes through oldId2newIdMap, first those named by the
     * handler, then the ordering attributes of the unit type, and finally a selector's expression.
     */
    public void replaceLocalIdRefs(IMFElement input,
            IMFElement inputUnit) {

        IMFClipboardHandler handler = input.getClipboardHandler();
        // Tracks attributes already rewritten so the ordering pass below does not rewrite the same
        // attribute a second time.
        Set<String> attrNames = new HashSet<String>();
        // A non-MFElement input gets no rewriting, but its children are still visited below.
        if (input instanceof MFElement) {
            Element elem = ((MFElement) input).getDOMElement();
            // Sub-unit handlers list their id-reference attributes directly; generic links instead
            // mark them with isIdRefsType among the attributes to copy.
            if (handler instanceof SubUnitClipboardHandler) {
                List<ClipboardIdRefsAttributeDescriptor> descrList = ((SubUnitClipboardHandler) handler)
                        .getIdRefsAttributeDescriptors();
                if (descrList != null && !descrList.isEmpty()) {
                    for (ClipboardIdRefsAttributeDescriptor descr : descrList) {
                        String attrName = descr.getAttributeName();
                        attrNames.add(attrName);
                        MFAbstractClipboardContext.replace(elem, attrName,
                                GENERIC_IDREF_SEPERATORS, oldId2newIdMap,
                                "webml");
                    }
                }
            } else if (input instanceof IGenericLink) {
                for (IClipboardAttributeDescriptor descr : ((AbstractWebMLElementClipboardHandler) handler)
                        .getAttributesToCopy()) {
                    if (descr.isIdRefsType()) {
                        String attrName = descr.getAttributeName();
                        attrNames.add(attrName);
                        MFAbstractClipboardContext.replace(elem, attrName,
                                GENERIC_IDREF_SEPERATORS, oldId2newIdMap,
                                "webml");
                    }
                }
            }

            IUnitPropertyHolder unitType = null;
            if (input instanceof ISubUnit) {
                // By this point the sub-unit carries its new id, which is what
                // subUnitPathByUsedIds is keyed by; a sub-unit that was not registered with a path
                // gets no type, so its ordering attributes and expression are left alone.
                String subUnitId = input.valueOf("@id");
                String subUnitPath = subUnitPathByUsedIds.get(subUnitId);
                if (subUnitPath != null) {
                    unitType = UnitsPlugin.getUnitModel().getSubUnitTypeByNamePath(
                            subUnitPath, getReferencedProjects());
                }
            } else if (input instanceof IUnit) {
                unitType = UnitHelper.getUnitType(input);
            }
            if (unitType != null) {
                // Each ordering property names the attribute to rewrite through its attributeName
                // entry.
                for (IUnitProperty ordProp : unitType
                        .getProperties(IUnitProperty.Type.ORDERING)) {
                    String attrName = ordProp
                            .get("attributeName");
                    if (!attrNames.contains(attrName)) {
                        attrNames.add(attrName);
                        MFAbstractClipboardContext.replace(elem, attrName,
                                GENERIC_IDREF_SEPERATORS, oldId2newIdMap,
                                "webml");
                    }
                }
                if (unitType instanceof ISelector) {
                    String oldExpression = input.valueOf("@expression");
                    String newExpression = SelectionExpressionHelper
                            .getNewSelectionExpressionIdRefs(oldExpression,
                                    oldId2newIdMap, null);
                    // The attribute is written only when the helper actually changed the
                    // expression text.
                    if (!oldExpression.equals(newExpression)) {
                        ((MFElement) input).setAttribute("expression",
                                newExpression);
                    }
                }
            }
        }
        // Children are processed after their parent.
        for (IMFElement child : input.selectElements("*")) {
            replaceLocalIdRefs(child, inputUnit);
        }
    }

    /**
     * Copies one attribute from the DOM copy onto the new element. The value is written only if
     * the target element type accepts that attribute and the value is non-empty, so attributes the
     * new type lacks are dropped. It returns null on every path.
     */
    public String copyAttribute(Element copy, IMFElement newElem,
            IClipboardAttributeDescriptor attrDescr, IMFElement source) {
        MFElement newMFElem = (MFElement) newElem;
        String qName = attrDescr.getAttributeName();
        if (!MFAbstractClipboardContext.isAvailableAttributeFor(qName, newElem)) {
            return null;
        }
        String value = MFPlugin.getAttribute(copy, qName, "webml");
        if (!"".equals(value)) {
            newMFElem.setAttribute(qName, value);
        }
        return null;
    }

    public void registerIdRefAttribute(Element elem, String attrName) {
    }

    /**
     * External connections are kept during the copy.
     */
    public boolean excludeExternalConnections() {
        return false;
    }

    /**
     * Answers from the ids collected at construction, not from the ids registered later.
     */
    public boolean isUsedInClipboardElementSet(String id) {
        return copiedElementsIdSet.contains(id);
    }

    /**
     * Every id is treated as present in the project.
     */
    public boolean isUsedInProject(String id) {
        return true;
    }

    public void setExternalConnectionSet(
            Collection<Object> externalConnectionSet) {
        MFAbstractClipboardContext.addExternalConnectionSet(usedIds,
                externalConnectionSet);
    }

    /**
     * Unlike the prefix-based variants, this overload allocates the id by the element's public
     * type and records no sub-unit path. It also collects link parameters into linkParams.
     */
    public void registerFullId(Element copy, IMFElement elem, String parentId) {
        String oldId = copy.attributeValue("id");
        Class<? extends IMFElement> publicType = elem.getPublicType();
        Pair<String, Integer> id = idProvider.getFirstFreeId(parentId,
                publicType, usedIds, true);
        if (id == null || id.first == null) {
            return;
        }
        String newId = id.first;
        usedIds.add(newId);
        ((MFElement) elem).setAttribute("id", newId);
        oldId2newIdMap.put(oldId, newId);
        newId2oldIdMap.put(newId, oldId);
        // Exact class comparison: only elements whose public type is ILinkParameter itself are
        // collected.
        if (publicType == ILinkParameter.class) {
            linkParams.add((ILinkParameter) elem);
        }
        if (GENERIC_LINK_PUBLIC_TYPES.contains(elem.getPublicType())) {
            newInOutGenericLinks.add((IGenericLink) elem);
            oldLinkIdSet.add(oldId);
        }
    }

    /**
     * Same as registerId, but it reads the old id from the copied DOM element. It returns the old id,
     * new id and prefix component type, or null when no id was assigned.
     */
    public IRegisteredFullIdInfo registerFullId(Element copy, IMFElement elem,
            String subUnitPath, String parentId) {
        String oldId = copy.attributeValue("id");
        Pair<String, IDPrefixComponentType> prefixInfo = WRClipboardContext
                .getIdPrefix(subUnitPath, getReferencedProjects());
        if (prefixInfo == null || prefixInfo.first == null
                || prefixInfo.second == null) {
            return null;
        }
        String idPrefix = prefixInfo != null ? prefixInfo.first : null;
        Pair<String, Integer> id = idPrefix != null ? idProvider
                .getFirstFreeId(parentId, idPrefix, usedIds, true) : null;
        if (id == null || id.first == null) {
            return null;
        }
        String newId = id.first;
        usedIds.add(newId);
        if(prefixInfo.second == WRClipboardContext.UNIT || prefixInfo.second == WRClipboardContext.SUB_UNIT){
            subUnitPathByUsedIds.put(newId, subUnitPath);
        }
        ((MFElement) elem).setAttribute("id", newId);
        oldId2newIdMap.put(oldId, newId);
        newId2oldIdMap.put(newId, oldId);
        if (GENERIC_LINK_PUBLIC_TYPES.contains(elem.getPublicType())) {
            newInOutGenericLinks.add((IGenericLink) elem);
            oldLinkIdSet.add(oldId);
        }
        // The returned info carries the prefix component type alongside the old and new ids.
        return new RegisteredFullIdInfo(oldId, newId, prefixInfo != null ? prefixInfo.second : null);
    }

    /**
     * The view reflects later notify calls, but callers cannot modify it.
     */
    public Set<IMFElement> getCreatedElements() {
        return Collections.unmodifiableSet(createdElements);
    }

    /**
     * Matched against getPublicType by set membership, so an element counts as a link only if its
     * public type is exactly one of these three classes.
     */
    private static final Set<Class<? extends IMFElement>> GENERIC_LINK_PUBLIC_TYPES = new HashSet<Class<? extends IMFElement>>();
    static {
        GENERIC_LINK_PUBLIC_TYPES.add(ILink.class);
        GENERIC_LINK_PUBLIC_TYPES.add(IOKLink.class);
        GENERIC_LINK_PUBLIC_TYPES.add(IKOLink.class);
    }

    /**
     * Null arguments and elements already recorded are ignored.
     */
    public void notifyCreatedElement(IMFElement createdElement) {
        if (createdElement == null || createdElements.contains(createdElement)) {
            return;
        }
        createdElements.add(createdElement);
    }

    /**
     * Null arguments and elements that were never recorded are ignored.
     */
    public void notifyUnCreatedElement(IMFElement createdElement) {
        if (createdElement == null || !createdElements.contains(createdElement)) {
            return;
        }
        createdElements.remove(createdElement);
    }

    public IMFRootElement getRootElement() {
        return rootElement;
    }

    public void registerUnknownTag(String unknownTag) {
    }

    public boolean checkMultipleCardinality() {
        return true;
    }
}
