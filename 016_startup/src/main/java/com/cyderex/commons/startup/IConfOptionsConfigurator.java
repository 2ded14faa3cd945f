/*
 * Builds configuration options from activation content; the abstract base narrows the untyped
 * content to T before delegating to create.
 */
package com.cyderex.commons.startup;

public interface IConfOptionsConfigurator {

	public IConfigurationOptions get(Object content, Configuration configuration);

	// =============================================================================
	// =============================================================================

	abstract public class AbstractConfOptionsConfigurator<T> implements IConfOptionsConfigurator {
		@Override
		public final IConfigurationOptions get(Object content, Configuration configuration) {
			// The cast is unchecked, so content of the wrong type surfaces as a ClassCastException
			// when a subclass's create is entered.
			return this.create((T) content, configuration);
		}

		protected abstract IConfigurationOptions create(T content, Configuration configuration);
	}

}
