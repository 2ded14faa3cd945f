package com.cyderex.commons.dom4j.transform;

import java.util.Collection;

import org.dom4j.NodeFilter;

/**
 * A rule encapsulate a transformation that is applied to the nodes matching one
 * of the {@link NodeFilter}s returned by the {@link #getFilters()} method.
 * 
 */
public interface Rule {

	/**
	 * Returns the {@link NodeFilter}s of this transformation rule.
	 * 
	 * @return The {@link NodeFilter}s of this transformation rule.
	 */
	Collection<NodeFilter> getFilters();

	/**
	 * Returns the {@link NodeTransformation} that is executed on each one of
	 * the nodes matching one of the filters of this rule.
	 * 
	 * @return The {@link NodeTransformation} executed on each one of the nodes
	 *         matching one of the filters of this rule.
	 */
	NodeTransformation getTransformation();

}
