package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.ui.compare.UndoManager.CompoundOperation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Context of the elements imported from one side of a compare into the other. Unlike a paste, an
 * import keeps the ids and id references of the copied elements: both models hold the same
 * elements under the same ids.
 */
public class MFImportContext implements ClipboardContext {

	/** the model the elements are imported from */
	private final IMFRootElement sourceRootElement;
	private final IMFRootElement targetRootElement;
	/** the compare operation (undo unit) the import belongs to */
	private final CompoundOperation compareOperation;
	private final Set<IMFElement> createdElements = new HashSet<IMFElement>();
	private final Set<String> unknownTags = new HashSet<String>();

	public MFImportContext(IMFRootElement sourceRootElement, IMFRootElement targetRootElement,
			CompoundOperation compareOperation) {
		this.sourceRootElement = sourceRootElement;
		this.targetRootElement = targetRootElement;
		this.compareOperation = compareOperation;
	}

	@Override
	public IMFRootElement getRootElement() {
		return targetRootElement;
	}

	/**
	 * @return the project of the file of the target model, or null when it has no file (e.g. a
	 *         revision)
	 */
	@Override
	public IProject getProject() {
		IFile file = MFPlugin.getDefault().getFile(targetRootElement);
		return file != null ? file.getProject() : null;
	}

	@Override
	public IProject[] getReferencedProjects() {
		return MFPlugin.getDefault().getReferencedProjects(targetRootElement);
	}

	@Override
	public boolean isUsedInProject(String id) {
		return !StringUtils.isEmpty(id) && targetRootElement.getElementById(id) != null;
	}

	/**
	 * An import has no clipboard element set.
	 */
	@Override
	public boolean isUsedInClipboardElementSet(String elementSetName) {
		return false;
	}

	/**
	 * The connections to elements outside the import keep their ids, so nothing is recorded.
	 */
	@Override
	public void setExternalConnectionSet(Collection<Object> externalConnectionSet) {
	}

	/**
	 * The id is kept: the new element gets the id of the copied one (the parent id is not
	 * needed).
	 */
	@Override
	public void registerFullId(Element copiedElement, IMFElement destinationElement, String parentId) {
		keepId(copiedElement, destinationElement);
	}

	@Override
	public IRegisteredFullIdInfo registerFullId(Element copiedElement, IMFElement destinationElement, String subUnitPath,
			String parentId) {
		String id = keepId(copiedElement, destinationElement);
		return id != null ? new RegisteredFullIdInfo(id, id, null) : null;
	}

	private static String keepId(Element copiedElement, IMFElement destinationElement) {
		String id = copiedElement.attributeValue("id"); //$NON-NLS-1$
		if (id != null) {
			((MFElement) destinationElement).setAttribute("id", id); //$NON-NLS-1$
		}
		return id;
	}

	/**
	 * The value is copied as it is, id references included.
	 * 
	 * @return the copied value, "" when there is none, or null when the destination element does not
	 *         allow the attribute
	 */
	@Override
	public String copyAttribute(Element copiedElement, IMFElement destinationElement,
			IClipboardAttributeDescriptor attribute, IMFElement source) {
		String qName = attribute.getAttributeName();
		if (!MFAbstractClipboardContext.isAvailableAttributeFor(qName, destinationElement)) {
			return null;
		}
		String value = MFPlugin.getAttribute(copiedElement, qName, targetRootElement.getModelId());
		if (!"".equals(value)) {
			((MFElement) destinationElement).setAttribute(qName, value);
		}
		return value;
	}

	/**
	 * The id references keep their values, so nothing is rewritten later.
	 */
	@Override
	public void registerIdRefAttribute(Element copiedElement, String attrName) {
	}

	@Override
	public boolean excludeExternalConnections() {
		return false;
	}

	@Override
	public Set<IMFElement> getCreatedElements() {
		return Collections.unmodifiableSet(createdElements);
	}

	@Override
	public void notifyCreatedElement(IMFElement elem) {
		if (elem != null) {
			createdElements.add(elem);
		}
	}

	@Override
	public void notifyUnCreatedElement(IMFElement elem) {
		createdElements.remove(elem);
	}

	@Override
	public void registerUnknownTag(String qualifiedName) {
		if (!StringUtils.isBlank(qualifiedName)) {
			unknownTags.add(qualifiedName);
		}
	}

	@Override
	public boolean checkMultipleCardinality() {
		return true;
	}
}
