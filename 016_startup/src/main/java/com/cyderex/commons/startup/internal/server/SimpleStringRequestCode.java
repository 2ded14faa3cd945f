/*
 * Wraps a request code string that must be neither null nor empty; the constructor throws
 * IllegalArgumentException otherwise.
 */
package com.cyderex.commons.startup.internal.server;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

final class SimpleStringRequestCode implements IRequestCode {
	public final String value;

	public SimpleStringRequestCode(String value) {
		super();
		this.value = value;

		Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
	}

}
