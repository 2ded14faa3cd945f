/*
 * Base for pluggable augmenters that add or remove attributes and child content on expanded
 * elements, each matched by an optional node filter and ordered by priority. The public final
 * entry points check visibility, record this augmenter's priority in a per-thread slot for the
 * call, delegate to the protected hooks that subclasses override, and restore the previous
 * priority afterwards. While an augmenter runs, augmenters of equal or higher priority answer as
 * if absent, so an augmenter cannot reach itself through the element it is working on. The
 * constructor uses reflection to detect which hook pairs a subclass overrides.
 */
package com.cyderex.generator.expand;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Node;
import org.dom4j.NodeFilter;
import org.dom4j.QName;

public abstract class ElementAugmenter extends AbstractElementExpander implements Comparable<ElementAugmenter> {

	public static final int DEFAULT_PRIORITY = 0;

	/**
	 * Priority of the augmenter currently running on this thread, or null when none is; nested
	 * calls save and restore it.
	 */
	private static final ThreadLocal<Integer> AUGMENTING = new ThreadLocal<Integer>();
	
	private final NodeFilter filter;
	private final boolean real;
	private final boolean virtual;
	private int priority = DEFAULT_PRIORITY;
	private boolean providesAttributes;
	private boolean providesContent;
	
	protected ElementAugmenter(String names, NodeFilter filter, boolean real, boolean virtual) {
		this(toQNames(names), filter, real, virtual);
	}
	
	protected ElementAugmenter(QName qname, NodeFilter filter, boolean real, boolean virtual) {
		this(new QName[] { qname }, filter, real, virtual);
	}
	
	protected ElementAugmenter(QName[] qnames, NodeFilter filter, boolean real, boolean virtual) {
		super(qnames);
		this.filter = filter;
		this.real = real;
		this.virtual = virtual;
		// Fixed at construction: an augmenter that overrides neither attribute hook, or neither
		// content hook, is skipped by the matching entry points before its filter runs.
		this.providesAttributes = isOverriddenMethod("provideAddedAttributes", ExpandElement.class)
						|| isOverriddenMethod("determineRemovedAttribute", ExpandElement.class, Attribute.class);
		this.providesContent = isOverriddenMethod("provideAddedContent", ExpandElement.class)
				|| isOverriddenMethod("determineRemovedContent", ExpandElement.class, Node.class);
	}
	
	void setPriority(int priority) {
		this.priority = priority;
	}
	
	/**
	 * Searches the runtime class and its superclasses, stopping before ElementAugmenter, for a
	 * declaration with exactly these parameter types. The base versions in this class never count,
	 * so true means a subclass supplies its own.
	 */
	private boolean isOverriddenMethod(String name, Class<?> ... parameterTypes) {
		try {
			Class<?> clazz = getClass();
			do {
				try {
					clazz.getDeclaredMethod(name, parameterTypes);
					return true;
				} catch(NoSuchMethodException nsme) {
					// not declared here, try the superclass
				}
			} while((clazz = clazz.getSuperclass()) != ElementAugmenter.class);
		} catch(Exception e) {
			assert(false);
		}
		return false;
	}
	
	public final boolean isReal() {
		return real;
	}
	
	public final boolean isVirtaul() {
		return virtual;
	}
	
	// ---------- Public API: attributes ----------
	
	public final boolean augmentsAttributes(ExpandElement el) {
		if(!providesAttributes || isInvisible())
			return false;
		// Restored in finally, so an exception from the filter or hook still gives the caller back
		// its priority.
		Integer oldPriority = setThreadPriority();
		try {
			return appliesToInternal(el);
		} finally {
			resetThreadPriority(oldPriority);
		}
	}
	
	public final List<GhostAttribute> getAddedAttributes(ExpandElement el) {
		if(!providesAttributes || isInvisible())
			return null;
		Integer oldPriority = setThreadPriority();
		try {
			return provideAddedAttributes(el);
		} finally {
			resetThreadPriority(oldPriority);
		}
	}
	
	public final boolean isRemovedAttribute(ExpandElement el, Attribute attr) {
		if(!providesAttributes || isInvisible())
			return false;
		Integer oldPriority = setThreadPriority();
		try {
			return determineRemovedAttribute(el, attr);
		} finally {
			resetThreadPriority(oldPriority);
		}
	}
	
	protected List<GhostAttribute> provideAddedAttributes(ExpandElement el) {
		return null;
	}
	
	protected boolean determineRemovedAttribute(ExpandElement el, Attribute attr) {
		return false;
	}

	// ---------- Public API: content ----------
	
	public final boolean augmentsContent(ExpandElement el) {
		if(!providesContent || isInvisible())
			return false;
		Integer oldPriority = setThreadPriority();
		try {
			return appliesToInternal(el);
		} finally {
			resetThreadPriority(oldPriority);
		}
	}
	
	public final List<GhostElement> getAddedContent(ExpandElement el) {
		if(!providesContent || isInvisible())
			return null;
		Integer oldPriority = setThreadPriority();
		try {
			return provideAddedContent(el);
		} finally {
			resetThreadPriority(oldPriority);
		}
	}
	
	public final boolean isRemovedContent(ExpandElement el, Node node) {
		if(!providesContent || isInvisible())
			return false;
		Integer oldPriority = setThreadPriority();
		try {
			return determineRemovedContent(el, node);
		} finally {
			resetThreadPriority(oldPriority);
		}
	}
	
	protected List<GhostElement> provideAddedContent(ExpandElement el) {
		return null;
	}
	
	protected boolean determineRemovedContent(ExpandElement el, Node node) {
		return false;
	}

	// ---------- Public API ----------
	
	public final boolean appliesTo(ExpandElement element) {
		if(isInvisible())
			return false;
		Integer oldPriority = setThreadPriority();
		try {
			return appliesToInternal(element);
		} finally {
			resetThreadPriority(oldPriority);
		}
	}
	
	/**
	 * A null filter matches every element.
	 */
	private boolean appliesToInternal(ExpandElement element) {
		if(filter != null && !filter.matches(element)) {
			return false;
		}
		return true;
	}

	// ---------- Protected API: element makers  ----------
	
	protected final GhostAttribute makeAttribute(String name, String value, ExpandElement el) {
		return makeAttribute(QName.get(name), value, el);
	}
	
	/**
	 * Returns null for a null element; otherwise builds the ghost through the element's factory
	 * and sets its parent to el.
	 */
	protected final GhostAttribute makeAttribute(QName qname, String value, ExpandElement el) {
		if(el == null)
			return null;
		GhostAttribute result = getFactory(el).createGhostAttribute(qname, value);
		result.setParent(el);
		return result;
	}
	
	protected final GhostElement makeElement(String name, ExpandElement el) {
		return makeElement(QName.get(name), el);
	}
	
	protected final GhostElement makeElement(QName qname, ExpandElement el) {
		if(el == null)
			return null;
		GhostElement result = getFactory(el).createGhostElement(qname);
		result.setParent(el);
		return result;
	}

	// ---------- Comparable & others ----------
	
	public int compareTo(ElementAugmenter o) {
		// Lower priorities sort first; for priorities 2 and 5 the result is -3.
		return priority - o.priority;
	}

	/**
	 * Invisible when the running priority is at most ours: while a priority-5 augmenter runs,
	 * augmenters of priority 5 or more are skipped, but one of priority 3 is still consulted.
	 */
	private boolean isInvisible() {
		Integer currentPriority = AUGMENTING.get();
		if(currentPriority != null && currentPriority.compareTo(priority) <= 0)
			return true;
		return false;
	}
	
	private Integer setThreadPriority() {
		Integer oldPriority = AUGMENTING.get();
		AUGMENTING.set(priority);
		return oldPriority;
	}
	
	private void resetThreadPriority(Integer oldPriority) {
		AUGMENTING.set(oldPriority);
	}
	
}
