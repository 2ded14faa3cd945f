/*
 * Keeps the virtual edits made to one expanded element and applies them to that element's
 * attribute and content lists. It tracks a set of removed elements and a list of pointer elements
 * to add, both null when none. Each real change to them advances a serial number. expandAttributes
 * and expandContent return AlteredList views over the element's own lists. Each view asks the
 * element's augmenters, and for content also the virtual edits, which entries to add and which to
 * hide. The content view records the serial number it last read and reports itself dirty once the
 * number has moved past it.
 */
package com.cyderex.generator.expand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

class ExpansionSupport {
	
	private final ExpandElement baseElement;
	private final ElementAugmenter[] augmenters;
	
	/**
	 * Null means nothing has been virtually removed; a non-null but empty set still switches the
	 * content view on.
	 */
	private Set<Element> vRemoved = null;
	private List<PointerElement> vAdded = null;
	/**
	 * Advanced by every method below that reports a change, and compared against the copy each
	 * content view keeps.
	 */
	private int vSerial = 0;
	
	public ExpansionSupport(ExpandElement baseElement, 
			ElementAugmenter[] augmenters) {
		assert baseElement != null;
		assert augmenters != null;
		this.baseElement = baseElement;
		this.augmenters = augmenters;
	}
	
	ElementAugmenter[] getAugmenters() {
		return this.augmenters;
	}
	
	/**
	 * Returns true, and advances vSerial, only if something non-empty was dropped. An empty
	 * non-null set or list is left in place and the result is false.
	 */
	public boolean clearVirtualContent() {
		if ((vRemoved != null && !vRemoved.isEmpty()) || 
			(vAdded != null && !vAdded.isEmpty())) {
			vRemoved = null;
			vAdded = null;
			vSerial++;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false when every given element is already recorded. For example, with {a, b}
	 * recorded, adding {b} gives false, while adding {b, c} stores c and advances vSerial.
	 */
	public boolean addVirtuallyRemovedContent(Set<Element> removed) {
		if (vRemoved != null && vRemoved.containsAll(removed)) return false;
		if (vRemoved == null)
			vRemoved = new HashSet<Element>(removed);
		else
			vRemoved.addAll(removed);
		vSerial++;
		return true;
	}
	
	public boolean addVirtuallyAddedContent(List<PointerElement> added) {
		// When at least one entry is new, only the entries not yet present are appended.
		if (vAdded != null && vAdded.containsAll(added)) return false;
		if (vAdded == null)
			vAdded = new ArrayList<PointerElement>(added);
		else
			for (PointerElement pointer: added)
				if (!vAdded.contains(pointer)) vAdded.add(pointer);
		vSerial++;
		return true;
	}

	/**
	 * Both arguments are compared with equals, nulls included, so setting the same content again
	 * changes nothing. Otherwise both are copied and replace the current state.
	 */
	public boolean setVirtualContent(Set<Element> removed, 
			List<PointerElement> added) {
		if (ObjectUtils.equals(vRemoved, removed) && 
				ObjectUtils.equals(vAdded, added)) return false;
		vRemoved = (removed != null ? new HashSet<Element>(removed) : null);
		vAdded = (added != null ? new ArrayList<PointerElement>(added) : null);
		vSerial++;
		return true;
	}
	
	public List<PointerElement> getAddedVirtualContent() {
		// Read-only view over the live list, so later additions show through; null when nothing
		// was added.
		return (vAdded != null ? Collections.unmodifiableList(vAdded) : null);
	}
	
	public List<Attribute> expandAttributes(
			List<Attribute> originalAttributes) {
		return new AlteredList<Attribute>(originalAttributes, -1) {
			@Override
			protected boolean isViewEnabled() { 
				// No attribute view is built while the owning document is not expanded or is
				// absent.
				if (!isExpanded()) return false;
				for (ElementAugmenter augmenter: augmenters)
					if (augmenter.augmentsAttributes(baseElement)) return true;
				return false;
			}
			@Override
			protected List<? extends Attribute> getAddedElements() {
				List<Attribute> result = new ArrayList<Attribute>();
				for(ElementAugmenter augmenter: augmenters) {
					Collection<? extends Attribute> added = 
							augmenter.getAddedAttributes(baseElement);
					if (added != null) result.addAll(added);
				}
				return result;
			}
			@Override
			protected boolean isRemovedElement(Attribute element, 
					Collection<? extends Attribute> added) {
				// An original attribute is hidden when an augmenter removes it, or when an added
				// attribute has the same QName. With an original id="a" and an added id="b", only
				// id="b" shows.
				for(ElementAugmenter augmenter: augmenters)
					if (augmenter.isRemovedAttribute(baseElement, element))
						return true;
				for (Attribute candidate: added)
					if (candidate.getQName().equals(element.getQName()))
						return true;
				return false;
			}
		};
	}
	
	public List<Node> expandContent(List<Node> originalContent) {
		return new AlteredList<Node>(originalContent, -1) {
			{vSerialShadow = vSerial;} // constructor within anonymous class
			private int vSerialShadow;
			@Override
			protected boolean isViewEnabled() { 
				if (!isExpanded()) return false;
				// Virtual edits switch the view on even when no augmenter changes the content.
				if (vRemoved != null || vAdded != null) return true;
				for (ElementAugmenter augmenter: augmenters)
					if (augmenter.augmentsContent(baseElement)) return true;
				return false;
			}
			@Override
			protected boolean isDirty() { 
				// True once any change has been recorded since this view last read the added or
				// removed content.
				if (vSerial > vSerialShadow) return true;
				return false;
			}
			@Override
			protected List<? extends Node> getAddedElements() {
				// Reading the added content brings the view up to date with the current serial.
				vSerialShadow = vSerial;
				// Virtually added pointers come first, followed by each augmenter's additions in
				// array order.
				List<Element> result = (vAdded != null ? 
						new ArrayList<Element>(vAdded) : new ArrayList<Element>());
				for(ElementAugmenter augmenter: augmenters) {
					Collection<? extends Element> added = 
							augmenter.getAddedContent(baseElement);
					if (added != null) result.addAll(added);
				}
				return result;
			}
			@Override
			protected boolean isRemovedElement(Node element,
					Collection<? extends Node> added) {
				vSerialShadow = vSerial;
				// The virtual removal set takes precedence; augmenters are consulted only for
				// nodes not in it.
				if (vRemoved != null && vRemoved.contains(element)) return true;
				for(ElementAugmenter augmenter: augmenters)
					if (augmenter.isRemovedContent(baseElement, element)) return true;
				return false;
			}
		};
	}
	
	private boolean isExpanded() {
		// An element with no document counts as not expanded.
		ExpandDocument doc = baseElement.getDocument();
		return doc != null ? doc.isExpanded() : false;
	}

}
