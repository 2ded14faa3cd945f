/*
 * Supplies a request code string; the default implementation returns the string fixed at
 * construction.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public interface IRequestCodeProvider {

	public String get();

	// =============================================================================
	// =============================================================================

	final static class DefaultRequestCodeProvider implements IRequestCodeProvider {

		private final String content;

		// --------------------------------------------------------

		public DefaultRequestCodeProvider(String content) {
			super();

			this.content = content;

			// Null or empty content throws an IllegalArgumentException here, so get never returns
			// null or an empty string.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.content));
		}

		// --------------------------------------------------------

		@Override
		public String get() {
			return this.content;
		}

	}

}
