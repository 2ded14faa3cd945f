package com.cyderex.commons.mf.contributors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;

import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Supplies update strategies for individual elements; returning null from getUpdateStrategy leaves
 * that element on the default strategy.
 */
public interface IUpdateStrategyContributor extends IExecutableExtension {
	public static final String CONTRIBUTOR_NAME = "UpdateStrategyContributor"; //$NON-NLS-1$

	/**
	 * Return the update strategy to apply to the provided element
	 * 
	 * @param element
	 *            the element that will be updated
	 * @return the {@link IMFUpdateStrategy} that will be used for the
	 *         specified element, or null to use the default update strategy
	 */
	public IMFUpdateStrategy<? extends IMFElement> getUpdateStrategy(
			IMFElement element);
	
	/**
	 * Strategy for the step that follows the update of the given element.
	 */
	public IMFPostUpdateStrategy<? extends IMFElement> getPostUpdateStrategy(
			IMFElement element);
}
