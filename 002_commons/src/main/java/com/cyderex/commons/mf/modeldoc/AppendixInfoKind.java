package com.cyderex.commons.mf.modeldoc;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class AppendixInfoKind {

	public final String id;
	
	/** label can differ from id (leading to nice names on GUI) */
	public final String label;

	public AppendixInfoKind(String id) {
		this(id, id);
	}

	AppendixInfoKind(String id, String label) {
		super();
		
		// both non-nulls
		this.id = StringUtils.defaultString(id);
		// The asserts test the arguments, not the defaulted fields. A null, empty or
		// whitespace-only id or label throws AssertionFailedException.
		Assert.isTrue(!StringUtils.isBlank(id));
		
		this.label = StringUtils.defaultString(label);
		Assert.isTrue(!StringUtils.isBlank(label));
	}
}
