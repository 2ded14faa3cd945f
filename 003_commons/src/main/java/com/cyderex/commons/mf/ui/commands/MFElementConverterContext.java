package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;

/**
 * Clipboard context for converting oldElement to newType. It gives fresh ids to the copied
 * elements, keeps old-to-new id maps in both directions, and tracks the connections involved.
 */
public class MFElementConverterContext implements ClipboardContext {

	public interface IConnectionsRetriever {
		/**
		 * Tells whether the passed element is a connection.
		 * 
		 * @param element
		 *            the element to check
		 * @return <code>true</code> if the element is a connection
		 */
		boolean isConnection(IMFElement element);

		/**
		 * Returns the incoming connections of the passed element.
		 * 
		 * @param modelElement
		 *            the element whose incoming connections are retrieved
		 * @return the incoming connections
		 */
		Collection<IMFElement> getIncomingConnections(IMFElement modelElement);

		/**
		 * Returns the possibly invalid connections related to a type
		 * conversion.
		 * 
		 * @param modelElement
		 *            the converted element
		 * @param actionModule
		 *            the related element
		 * @return the list of possibly invalid model elements
		 */
		Collection<IMFElement> getInvalidConnections(IMFElement modelElement, IMFElement actionModule);
	}

	private final IMFIdProvider idProvider;
	private final IMFRootElement rootElement;
	private final IProject project;
	public final String modelId;
	private final IProject[] referencedProjects;

	private final Map<String, String> oldId2newIdMap;
	private final Map<String, String> newId2oldIdMap;

	private final Set<String> usedIds;

	/**
	 * The new type of the converted element.
	 */
	public final Class<? extends IMFElement> newType;

	/**
	 * The element to convert.
	 */
	public final IMFElement oldElement;

	/**
	 * The <code>oldElement</code> parent.
	 */
	public final IMFElement oldParent;

	/**
	 * The ids of <code>oldElement</code> and of its sub-elements.
	 */
	private Set<String> copiedElementsIdSet;

	/**
	 * The incoming connections of <code>oldElement</code> and the registered
	 * connection elements.
	 */
	private final Set<IMFElement> newInOutConnections;

	private final Set<String> oldConnectionIdSet;

	/**
	 * The incoming connections of <code>oldElement</code>.
	 */
	public final List<IMFElement>  allIncConnections;

	private final Set<IMFElement> createdElements = new HashSet<IMFElement>();

	/**
	 * Object for the discovery of <code>oldElement</code> connections.
	 */
	public final IConnectionsRetriever connectionsRetriever;

	/**
	 * Constructor for an element conversion context.
	 * 
	 * @param oldElement
	 *            is the element to convert.
	 * @param newType
	 *            is the element's new type.
	 * @param connectionsRetriever
	 *            is the object for the discovery of element's connections
	 */
	public MFElementConverterContext(IMFElement oldElement,
			Class<? extends IMFElement> newType,
			IConnectionsRetriever connectionsRetriever) {
		this.connectionsRetriever = connectionsRetriever;
		this.oldElement = oldElement;
		this.newType = newType;

		rootElement = ((oldElement).getRootElement());
		IFile file = MFPlugin.getDefault().getFile(rootElement);
		project = file != null ? file.getProject() : null;

		modelId = rootElement.getModelId();
		referencedProjects = MFPlugin.getDefault().getReferencedProjects(
				getRootElement());
		idProvider = rootElement.getIdProvider();

		oldParent = oldElement.getParentElement();

		this.oldId2newIdMap = new HashMap<String, String>();
		this.newId2oldIdMap = new HashMap<String, String>();
		this.copiedElementsIdSet = new HashSet<String>();
		this.newInOutConnections = new HashSet<IMFElement>();
		// Incoming connections are taken once, at construction; later model changes are not
		// reflected. They also seed newInOutConnections.
		List<IMFElement> allIncConnectionsTemp = new ArrayList<IMFElement>(connectionsRetriever.getIncomingConnections(oldElement));
		this.allIncConnections = Collections.unmodifiableList(allIncConnectionsTemp);
		this.newInOutConnections.addAll(allIncConnectionsTemp);
		this.oldConnectionIdSet = new HashSet<String>();
		/*
		 * Get the ids of <code>oldElement</code> itself and of its sub-elements.
		 */
		Set<Element> elems = new HashSet<Element>();
		// Gathers oldElement's DOM element and its sub-elements; only those with an id attribute
		// contribute below.
		MFAbstractClipboardContext.fillElementSet(elems, ((MFElement) oldElement).getDOMElement());
		for (Element elem : elems) {
			String id = elem.attributeValue("id");
			if (id != null) {
				this.copiedElementsIdSet.add(id);
			}
		}
		// usedIds starts with the subtree's ids and grows with each id handed out, so every
		// provider call receives all ids taken so far.
		this.usedIds = new HashSet<String>(this.copiedElementsIdSet);
	}

	public final IProject getProject() {
		return project;
	}

	public IProject[] getReferencedProjects() {
		return referencedProjects;
	}

	public void registerId(IMFElement oldElem, IMFElement elem,
			String parentId) {
		final String oldId = oldElem.valueOf("@id");
		String newId = idProvider.getFirstFreeId(parentId, elem.getPublicType(), usedIds, true).idValue;
		// Recorded at once so the next registration in the same conversion passes this id to the
		// provider too.
		usedIds.add(newId);
		((MFElement) elem).setAttribute("id", newId);

		// A repeated old id overwrites its earlier mapping.
		oldId2newIdMap.put(oldId, newId);
		newId2oldIdMap.put(newId, oldId);
		
		// A converted connection is tracked both as the new element and by its old id.
		if (connectionsRetriever.isConnection(elem)) {
			newInOutConnections.add(elem);
			oldConnectionIdSet.add(oldId);
		}
	}

	public void replaceLocalIdRefs(IMFElement element) {
		IMFClipboardHandler handler = element.getClipboardHandler();
		Element elem = ((MFElement) element).getDOMElement();
		for (IClipboardAttributeDescriptor attrDescr : ((AbstractMFClipboardHandler) handler).getAttributesToCopy()) {
			if (attrDescr.isIdRefsType())
				MFAbstractClipboardContext.replace(elem, attrDescr.getAttributeName(),
						GENERIC_IDREF_SEPERATORS, oldId2newIdMap, modelId);

		}
		// Recurses so that IDREFS attributes are rewritten in the whole subtree, not only in the
		// top element.
		for (IMFElement child : element.selectElements("*"))
			replaceLocalIdRefs(child);

	}

	@Override
	public String copyAttribute(Element copy, IMFElement newElem,
			IClipboardAttributeDescriptor attrDescr, IMFElement targetElem) {
		final MFElement newMFElem = (MFElement) newElem;
		final String qName = attrDescr.getAttributeName();
		if (!MFAbstractClipboardContext.isAvailableAttributeFor(qName, newElem)) {
			return null;
		}
		final String value = MFPlugin.getAttribute(copy, qName, modelId);
		// An empty value leaves the attribute unset on the new element. This method always returns
		// null.
		if (!"".equals(value)) {
			newMFElem.setAttribute(qName, value);
		}		
		return null;
	}

	@Override
	public void registerIdRefAttribute(Element elem, String attrName) {
	}

	@Override
	public void registerUnknownTag(String unknownTag) {
	}

	@Override
	public boolean excludeExternalConnections() {
		return false;
	}

	@Override
	public boolean isUsedInClipboardElementSet(String id) {
		return this.copiedElementsIdSet.contains(id);
	}

	@Override
	public boolean isUsedInProject(String id) {
		// Always answers true, whatever the id.
		return true;
	}

	@Override
	public void setExternalConnectionSet(Collection<Object> externalConnectionSet) {
		// The external connection set is passed together with usedIds.
		MFAbstractClipboardContext.addExternalConnectionSet(usedIds, externalConnectionSet);
	}

	@Override
	public boolean checkMultipleCardinality() {
		return true;
	}

	public void addRequiredChildren(MFElement newElem, MFElement oldElem) {
	}
	
	public void fixCustomSettings(MFElement newElem, MFElement oldElem) {
		// Do nothing
	}

	@Override
	public void registerFullId(Element copy, IMFElement elem,
			String parentId) {
		final String oldId = copy.attributeValue("id");

		Class<? extends IMFElement> publicType = elem.getPublicType();
		
		String newId = idProvider.getFirstFreeId(parentId, publicType, usedIds, true).idValue;
		
		usedIds.add(newId);
		
		((MFElement) elem).setAttribute("id", newId);

		oldId2newIdMap.put(oldId, newId);
		newId2oldIdMap.put(newId, oldId);

		if (connectionsRetriever.isConnection(elem)) {
			newInOutConnections.add(elem);
			oldConnectionIdSet.add(oldId);
		}
		
	}

	/**
	 * Retrieve the element's new id basing on its old id.
	 * 
	 * @param oldId
	 *            is the <code>modelElement</code> old id.
	 * @return the element's new id.
	 */
	public final String getNewId(String oldId) {
		// Ids that were never registered are returned unchanged.
		return StringUtils.defaultString(oldId2newIdMap.get(oldId), oldId);
	}

	@Override
	public IRegisteredFullIdInfo registerFullId(Element copy, IMFElement elem,
			String subUnitPath, String parentId) {
		// Only the three-argument registerFullId is supported here; this variant fails the
		// assertion.
		Assert.isTrue(false, "Unexpected call");
		return null;
	}
	
	@Override
	public Set<IMFElement> getCreatedElements() {
		return Collections.unmodifiableSet(createdElements);
	}

	@Override
	public void notifyCreatedElement(IMFElement createdElement) {
		// Null is ignored. The contains check is redundant for a set but harmless.
		if((createdElement!=null) && !createdElements.contains(createdElement)){
			createdElements.add(createdElement);
		}
	}
	
	@Override
	public void notifyUnCreatedElement(IMFElement createdElement) {
		if((createdElement!=null) && createdElements.contains(createdElement)){
			createdElements.remove(createdElement);
		}
	}
	@Override
	public IMFRootElement getRootElement() {
		return rootElement;
	}
}
