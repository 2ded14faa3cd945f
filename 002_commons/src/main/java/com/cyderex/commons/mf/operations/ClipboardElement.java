package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Snapshot of a copied element: a detached DOM copy, its layout copies, and where its parent was,
 * for use when pasting.
 */
public class ClipboardElement {

	public final String id;
	public final Class<? extends IMFElement> type;

	public final String parentNamePath;

	public final String pathToUnit;

	/**
	 * The element copy
	 */
	public final Element copy;

	public final String parentId;

	public final String parentUniquePath;

	/**
	 * Qualified name of the parent element
	 */
	public final String parentQName;

	public final String ownerRootElementId;

	/**
	 * Copied layout elements, keyed by the old placed element id
	 */
	private Map<String, Element> oldPlacedId2copiedLayoutElem = new HashMap<String, Element>();

	private IMFClipboardHandler clipboardHandler;

	/**
	 * Skips a bag between the element and its parent. Returns null for an element with no parent.
	 */
	private static final String getParentId(IMFElement elem) {
		IMFElement parent = MFElementHelper.getParentSkippingBag(elem);
		if (parent == null) {
			return null;
		}
		return parent.valueOf("@id");
	}

	public ClipboardElement(IMFElement elem, String pathToUnit, Map<String, Element> oldPlacedId2copiedLayoutElem,
			Set<String> invalidIdSet /* can be null, if invalid elements cleaning is not needed */,
			String ownerRootElementId) {
		// createCopy gives a detached deep copy, so pruning invalid ids below never touches the
		// source model.
		this(elem.valueOf("@id"), elem, ((MFElement) elem).getDOMElement().createCopy(), pathToUnit,
				getParentId(elem), oldPlacedId2copiedLayoutElem, invalidIdSet, ownerRootElementId);
	}

	private ClipboardElement(String id, IMFElement elem, Element copy, String pathToUnit, String parentId,
			Map<String, Element> oldPlacedId2copiedLayoutElem,
			Set<String> invalidIdSet /* can be null, if invalid elements cleaning is not needed */,
			String ownerRootElementId) {

		this.id = id;
		Class<? extends IMFElement> publicType = Preconditions.checkNotNull(getPublicType(elem));
		this.type = publicType;

		// The handler is looked up by public type in the model's registry. Construction fails when
		// no handler is registered for that type.
		this.clipboardHandler = Preconditions.checkNotNull(MFRegistry.getClipboardHandlers(
				elem.getModelId()).get(this.type));

		this.ownerRootElementId = StringUtils.defaultString(ownerRootElementId);
		this.copy = Preconditions.checkNotNull(copy);

		// The copy has no parent, so its root stays even if its own id is in the invalid set. Only
		// descendants can be removed.
		removeInvalidElements(copy, invalidIdSet);

		this.pathToUnit = pathToUnit;
		this.parentId = parentId;

		// a bag is skipped, its parent is used instead
		IMFElement parentElement = elem.getParentElement();
		if (parentElement instanceof IBag) {
			parentElement = parentElement.getParentElement();
		}

		if (parentElement != null) {
			this.parentQName = parentElement.getQualifiedName();

			this.parentNamePath = getNamePath(parentElement);

			IMFElement ancestor = MFElementHelper.getAncestorWithId(parentElement);
			// For example, an ancestor with id "a1" gives "id('a1')/" followed by the parent's
			// path below that ancestor. The path is empty when no ancestor has an id.
			this.parentUniquePath = ancestor != null ? ("id('" + ancestor.valueOf("@id") + "')/" + parentElement
					.getUniquePath(ancestor)) : "";
		} else {
			this.parentQName = null;
			this.parentNamePath = null;
			this.parentUniquePath = "";
		}

		// A read-only view over the caller's map. Later changes the caller makes to that map still
		// show through, and a null map fails here.
		this.oldPlacedId2copiedLayoutElem = Collections.unmodifiableMap(oldPlacedId2copiedLayoutElem);
	}

	protected Class<? extends IMFElement> getPublicType(IMFElement elem) {
		return elem.getPublicType();
	}

	/**
	 * Hook for subclasses. By default the parent name path is null.
	 */
	protected String getNamePath(IMFElement parentElement) {
		return null;
	}

	/**
	 * Removes from the tree of elem every element whose id is in invalidIdSet.
	 */
	private static final void removeInvalidElements(Element elem, Set<String> invalidIdSet) {
		// With a null or empty invalid set, nothing is removed.
		if ((elem == null) || (invalidIdSet == null) || invalidIdSet.isEmpty()) {
			return;
		}

		// An element without an id is never removed itself. Only its children are checked.
		String id = elem.attributeValue("id", ""); //$NON-NLS-1$

		if (!id.equals("") && invalidIdSet.contains(id)) {
			// invalid element, remove it and do not call removeInvalidElements
			// for it children
			Element parent;
			if ((parent = elem.getParent()) != null) {
				parent.remove(elem);
			}
		} else {
			List<?> elems = elem.elements();
			if (elems == null || elems.isEmpty()) {
				return;
			}
			// use a copy of elems to avoid concurrent modification errors in
			// the iteration when calling parent.remove(elem) in the recursive
			// method on one of the current elems.
			elems = new ArrayList<>(elems);

			Iterator<?> i = elems.iterator();
			Element child;
			while (i.hasNext()) {
				child = (Element) i.next();
				removeInvalidElements(child, invalidIdSet);
			}
		}
	}

	/**
	 * @param oldPlacedId
	 * @return null if oldPlacedId == null or if there is no copied element for
	 *         oldPlacedId
	 */
	public Element getLayoutCopy(String oldPlacedId) {
		if (oldPlacedId == null) {
			return null;
		}
		return this.oldPlacedId2copiedLayoutElem.get(oldPlacedId);
	}

	/**
	 * A view of the read-only map, so callers cannot modify it.
	 */
	public Set<String> getPlacedElemIds() {
		return this.oldPlacedId2copiedLayoutElem.keySet();
	}

	public Collection<Element> getLayoutCopies() {
		return this.oldPlacedId2copiedLayoutElem.values();
	}

	/**
	 * @return the clipboardHandler
	 */
	public IMFClipboardHandler getClipboardHandler() {
		return this.clipboardHandler;
	}
}
