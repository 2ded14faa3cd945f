/*
 * Maps the signing-keys listing, whose "keys" object nests one "all" array per platform, and
 * flattens those arrays into a single Key array.
 */
package com.cyderex.commons.phonegap.build;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

final class Keys {

	@JsonProperty private _Keys keys;

	public Key[] getKeys() {
		// Concatenates Android, then iOS, then BlackBerry keys in that order; a missing platform
		// object or null "all" array throws NullPointerException.
		final List<Key> all = Lists.newArrayList();
		all.addAll(Arrays.asList(keys.android.keys));
		all.addAll(Arrays.asList(keys.ios.keys));
		all.addAll(Arrays.asList(keys.blackberry.keys));
		return all.toArray(new Key[0]);
	}

	private static final class _Keys {

		@JsonProperty private _Ios ios;

		@JsonProperty private _Android android;

		@JsonProperty private _Blackberry blackberry;

		private static abstract class _Platform {

			@JsonProperty("all") protected Key[] keys;
		}

		private static final class _Ios extends _Platform {

		}

		private static final class _Android extends _Platform {

		}

		private static final class _Blackberry extends _Platform {

		}
	}
}
