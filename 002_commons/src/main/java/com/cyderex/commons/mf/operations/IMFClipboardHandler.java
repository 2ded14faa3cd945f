/*
 * Contract for per-type clipboard behaviour: cut, copy, delete and paste permission checks,
 * building a Copy of an element, and producing paste operations. ClipboardElementSet merges the
 * getClipboardHandlerContributors results of every element's handler. Copy bundles one copied
 * element with its extra collections and attribute changes. ExtraClipboardAttributeChange records
 * an attribute value as it was when the copy was made, together with the id of its owning root
 * element.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet.CopyInfoContributor;
import com.cyderex.commons.mf.operations.CopyInfo.OldCommonParent;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IMFClipboardHandler {
	
	public boolean useOldCommonParentPosition();
	
	public IMFElement getOldCommonElement(final IMFElement rootElem, final OldCommonParent oldCommonParent);
	
	public IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> type);

	public boolean canDelete(IMFElement elem, Set<IMFElement> selection);

	public boolean canCut(IMFElement elem, Set<IMFElement> selection);

	public boolean canCopy(IMFElement elem, Set<IMFElement> selection);

	public boolean canPaste(IMFElement elem, ClipboardElementSet clipboardElementSet);
	
	public Copy createCopy(final IMFElement elem, Collection<UnknownElement> unknownSet, Set<String> allInputIds);

	public Collection<UnknownElement> getUnknownChildren(IMFElement elem);

	public boolean isValidAfterPasteOperation(IMFElement elem);
	
	public IMFElement recomputeTargetElement(IMFElement elem, ClipboardElementSet set, List<IMFOperation> preOperations, List<IMFOperation> postOperations);

	public PasteOperationInfo getPasteOperations(IMFElement elem, ClipboardElementSet set, Map<String, Object> params, IProgressMonitor monitor);
	
	public Pair<IMFElement, IMFElement> getElementToPaste(Element elem, ClipboardContext helper, String oldId, IMFElement realParent, String name, IProgressMonitor monitor);
	
	/**
	 * Returning null or an empty set adds no contributors when a ClipboardElementSet is built.
	 */
	public Set<IMFClipboardHandlerContributor> getClipboardHandlerContributors();

	public void contribute(CopyInfoContributor copyInfoContributor, IMFElement elem, ClipboardElement clipboardElement);
	
	public static class Copy {
		public final ClipboardElement	clipboardElement;
		public final Collection<ClipboardElement> collection1;
		public final Collection<ClipboardElement> collection2;
		public final	List<ExtraClipboardAttributeChange> attrChanges;
		
		public Copy(final ClipboardElement clipboardElement, final Collection<ClipboardElement> collection1, final Collection<ClipboardElement> collection2, final List<ExtraClipboardAttributeChange> attrChanges) {
			this.clipboardElement = clipboardElement;
			this.collection1 = collection1;
			this.collection2 = collection2;
			// A null list becomes an empty unmodifiable list, so attrChanges is never null. The
			// two collections are kept exactly as passed.
			this.attrChanges = attrChanges != null ?  Collections.unmodifiableList(attrChanges) : Collections.unmodifiableList(new ArrayList<ExtraClipboardAttributeChange>());
		}
	}
	
	/**
	 * Subclasses decide, through selectOwnerRefElement, which element the recorded attribute
	 * belongs to after a paste.
	 */
	public static abstract class ExtraClipboardAttributeChange {
		final String attributeName;
		final String attributeValue;
		final boolean isIdRef;
		final boolean supportExternalTargetProjects;
		private final String asString;
		private String ownerRootElementId;
		
		public ExtraClipboardAttributeChange(final IMFElement parent, final String attributeName, final boolean isIdRef, final boolean supportExternalTargetProjects) {
			this.attributeName = attributeName;
			// The value is read at construction, through an XPath such as "@ref", so later edits
			// to the parent are not reflected.
			this.attributeValue = parent.valueOf(new StringBuilder().append('@').append(attributeName).toString());
			this.ownerRootElementId ="";
			this.isIdRef = isIdRef;
			this.supportExternalTargetProjects = supportExternalTargetProjects;
			// For example, attribute "ref" with value "x1" marked as idRef gives "Change @ref =
			// 'x1'; as idRef".
			this.asString = new StringBuilder("Change @").append(this.attributeName).append(" = '").append(this.attributeValue).append("'")
					.append(this.isIdRef ? "; as idRef" : "")
					.append(this.supportExternalTargetProjects ? "; support external target projects" : "")
					.toString();
		}
		
		@Override
		public String toString() {
			return this.asString ;
		}
		
		public abstract IMFElement selectOwnerRefElement(final IMFRootElement curRootElem, final IMFElement modelElem);

		final String getOwnerRootElementId() {
			// Never null: it starts as an empty string, and every setter maps null to an empty
			// string.
			return StringUtils.defaultString(ownerRootElementId);
		}

		private void setOwnerRootElementId(String ownerRootElementId) {
			this.ownerRootElementId = StringUtils.defaultString(ownerRootElementId);
		}

		public static void setOwnerRootElementId(String ownerRootElementId, List<ExtraClipboardAttributeChange> attrChanges) {
			// A null or empty list does nothing; otherwise every change in the list gets the same
			// owner id.
			if (attrChanges == null || attrChanges.isEmpty()) {
				return;
			}
			for (ExtraClipboardAttributeChange attrChange : attrChanges) {
				attrChange.setOwnerRootElementId(ownerRootElementId);
			}
		}		
	}
}
