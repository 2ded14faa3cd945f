/*
 * Immutable kind of documentation sheet: a required identifier plus page, anchor and image
 * prefixes. Equality and hashing use only the identifier, so two kinds with the same identifier
 * but different prefixes are equal.
 */
package com.cyderex.commons.mf.modeldoc;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class DocSheetKind {

	public final String identifier;
	public final String pagePrefix;
	public final String anchorPrefix;
	public final String imgPrefix;

	public DocSheetKind(String identifier, String pagePrefix, String anchorPrefix, String imgPrefix) {
		super();

		// all non-nulls
		this.identifier = identifier;
		// Only the identifier must be non-blank, and a failed check throws. Null prefixes become
		// empty strings.
		Assert.isTrue(!StringUtils.isBlank(identifier));
		this.pagePrefix = StringUtils.defaultString(pagePrefix);
		this.anchorPrefix = StringUtils.defaultString(anchorPrefix);
		this.imgPrefix = StringUtils.defaultString(imgPrefix);
	}
	
	@Override
	public int hashCode() {
		return identifier.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DocSheetKind && ObjectUtils.equals(((DocSheetKind)obj).identifier, this.identifier)) return true;
		return false;
	}
	
	@Override
	public String toString() {
		// imgPrefix is left out of this text.
		return DocSheetKind.class.getSimpleName() + "[Id='" + identifier + "'  Prefix.Pg='" + pagePrefix + "'  Prefix.An='" + anchorPrefix + "' ]";
	}
}
