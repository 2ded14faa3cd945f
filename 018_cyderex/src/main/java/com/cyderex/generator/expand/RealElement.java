package com.cyderex.generator.expand;

import java.util.List;
import java.util.Set;

/**
 * A {@link RealElement} extends {@link ExpandElement} by providing more operations
 * related to elements in the underlying DOM tree which have no context.
 * Examples of those are pointed elements and regular elements expanded as a whole
 * (and therefore having multiple contexts).
 *
 */
public interface RealElement extends ExpandElement {
	
	/**
	 * Returns the parent <code>RealElement</code> of this node.
	 * @return the parent real element
	 */
	RealElement getParent();
	
	/**
	 * Returns a list of {@link Pointer} objects referring to this element.
	 * The list is empty if no pointers refer to this element.
	 * @return a list of pointer objects
	 */
	List<? extends Pointer> getIncomingPointers();
	
	/**
	 * Returns the pointed ancestor of this <code>RealElement</code>, 
	 * or null if the element does not 
	 * belong to the subtree of a pointed element.
	 * @return the pointed ancestor
	 */
	RealElement getPointedAncestor();
	
	/**
	 * Returns the pointed ancestor of this <code>RealElement</code>, 
	 * or itself if the element is 
	 * a pointed element (or does not belong to the subtree of a pointed element).
	 * @return the pointed ancestor
	 */
	RealElement getPointedAncestorOrSelf();
	
	/**
	 * Returns a set of contexts in which this element is exposed.
	 * @return a set containing 0 or more <code>Context</code> objects
	 */
	Set<Context> getPossibleContexts();

	/**
	 * Returns a set of absolute contexts in which this element is exposed.
	 * @return a set containing 0 or more <code>Context</code> objects
	 */
	Set<Context> getAbsoluteContexts();

	/**
	 * Returns a virtual view of this element, corresponding to the 
	 * specified context.
	 * 
	 * @param relContext the relative context
	 * @return the new view
	 */
	VirtualElement virtualize(Context relContext);
}
