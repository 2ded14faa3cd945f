package com.cyderex.commons.startup;

import com.cyderex.commons.startup.internal.data.ActivationFileValidation;

import javax.annotation.Nullable;

/**
 * Result of applying activation content: a validation outcome plus the content it was built from.
 */
public interface IConfigurationOptions {

	/**
	 * @return null when cyderex must continue the work, otherwise the type of response for the owner
	 */
	public ActivationFileValidation getActivationFileValidation();

	public Object getContent();

	// =============================================================================
	// =============================================================================

	abstract public class AbstractConfigurationOptions<T, C> implements IConfigurationOptions {

		/**
		 * Narrows the content to type C, which may be null.
		 */
		@Override
		public abstract @Nullable C getContent();

	}

}
