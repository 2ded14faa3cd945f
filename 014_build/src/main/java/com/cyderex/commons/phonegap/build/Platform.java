package com.cyderex.commons.phonegap.build;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

/**
 * A PhoneGap platform.
 */
public enum Platform {

	/** The Android platform. */
	ANDROID,

	/** The Blackberry platform. */
	BLACKBERRY,

	/** The iOS platform. */
	IOS,

	/** The Symbian platform. */
	SYMBIAN,

	/** The WebOS platform. */
	WEB_OS("webos"),

	/** The Windows Phone platform. */
	WINDOWS_PHONE("winphone");

	/** The platform remote code. */
	private String code;

	/** Creates a {@code Platform} with the default lower case name code. */
	Platform() {
		// Locale.US keeps the code independent of the default locale. For example, IOS becomes
		// "ios" even where a locale would lowercase "I" to a dotless i.
		this.code = name().toLowerCase(Locale.US);
	}

	/**
	 * Creates a {@code Platform} with the given remote code.
	 * 
	 * @param platformCode the platform remote code.
	 */
	Platform(final String platformCode) {
		this.code = platformCode;
		name();
	}

	/**
	 * Returns the platform remote code.
	 * 
	 * @return the platform remote code.
	 */
	@Override
	public String toString() {
		return code;
	}

	/**
	 * Keeps the input order. For example, {ANDROID, WEB_OS} gives {"android", "webos"}, and an
	 * empty array gives an empty array.
	 */
	static String[] toStringArray(final Platform[] platforms) {
		List<String> codes = Lists.newArrayListWithCapacity(platforms.length);
		for (Platform platform: platforms) {
			codes.add(platform.toString());
		}
		return codes.toArray(new String[0]);
	}
}
