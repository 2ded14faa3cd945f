package com.cyderex.commons.base.http;

import com.google.common.base.Strings;

import javax.annotation.Nullable;

/**
 * Multipart content type helpers.
 */
public final class Multiparts {

	/**
	 * Returns whether the given content type is a multipart type.
	 *
	 * @param contentType
	 *            the contentType (maybe null)
	 * @return {@code true} if the contentType starts with {@code multipart/}, {@code false} otherwise
	 */
	public static boolean isMultipart(@Nullable String contentType) {
		// A null content type is treated as empty and yields false; the prefix match is
		// case-sensitive.
		return Strings.nullToEmpty(contentType).startsWith("multipart/");
	}

	/**
	 * Returns whether the given content type is a multipart/related type.
	 *
	 * @param contentType
	 *            the contentType (maybe null)
	 * @return {@code true} if the contentType starts with {@code multipart/related}, {@code false} otherwise
	 */
	public static boolean isMultipartRelated(@Nullable String contentType) {
		// Prefix match, so trailing parameters such as boundary do not affect the result.
		return Strings.nullToEmpty(contentType).startsWith("multipart/related");
	}
}
