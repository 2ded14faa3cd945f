package com.cyderex.commons.base;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Predicates comparing dot-separated version strings.
 */
public final class VersionPredicates {

	/**
	 * Returns a version predicate that returns <code>true</code> if the expected
	 * version is minor or equal to the checked version.<br>
	 * Note that if the expected version is null the predicate will always return
	 * <code>true</code>.
	 * 
	 * @param expectedVersion
	 *            the expected version.
	 * @return a version predicate that returns <code>true</code> if the expected
	 *         version is minor or equal to the checked version.
	 */
	public static final Predicate<String> minInclusive(
			@Nullable String expectedVersion) {
		return new VersionPredicate(expectedVersion, true);
	}

	/**
	 * Returns a version predicate that returns <code>true</code> if the checked
	 * version is less than the expected version.
	 * Note that if the expected version is null the predicate will always return
	 * <code>true</code>.
	 * 
	 * @param expectedVersion
	 *            the expected version.
	 * @return a version predicate that returns <code>true</code> if the checked
	 *         version is less than the expected version.
	 */
	public static final Predicate<String> maxExclusive(
			@Nullable String expectedVersion) {
		return new VersionPredicate(expectedVersion, false);
	}

	private final static class VersionPredicate implements Predicate<String> {

		private final List<String> expectedVersionParts;
		private boolean minInclusive;

		private VersionPredicate(@Nullable String expectedVersion,
				boolean minInclusive) {
			// An empty expected version is treated like null, so the predicate accepts every
			// input.
			this.expectedVersionParts = tokenize(Strings
					.emptyToNull(expectedVersion));
			this.minInclusive = minInclusive;
		}

		private static List<String> tokenize(String expectedVersion) {
			final List<String> tokens;
			if (expectedVersion == null) {
				tokens = null;
			} else {
				// Empty segments are kept: "1..2" becomes ["1", "", "2"].
				tokens = ImmutableList.copyOf(Splitter.on('.').split(
						expectedVersion));
			}
			return tokens;
		}

		@Override
		public boolean apply(String input) {
			final boolean result;
			if (expectedVersionParts == null) {
				result = true;
			} else if (input == null) {
				result = false;
			} else {
				final List<String> versionParts = tokenize(input);
				// Sign is expected compared with input; minInclusive accepts expected <= input,
				// otherwise input < expected.
				final int cr = compareParts(expectedVersionParts, versionParts);
				if (minInclusive) {
					result = (cr <= 0);
				} else {
					result = (cr > 0);
				}
			}
			return result;
		}

		/**
		 * Each pair of parts is left-padded with zeros to equal width, then the dotted strings are
		 * compared by characters. "1.9" against "1.10" becomes "1.09." against "1.10.", so 1.9 is
		 * lower.
		 */
		private static int compareParts(List<String> parts1, List<String> parts2) {
			StringBuilder v1 = new StringBuilder();
			StringBuilder v2 = new StringBuilder();
			int maxSize = Math.max(parts1.size(), parts2.size());
			for (int i = 0; i < maxSize; i++) {
				String s1 = getPart(parts1, i);
				String s2 = getPart(parts2, i);
				final int maxLength = Math.max(s1.length(), s2.length());
				if (maxLength > s1.length()) {
					v1.append(Strings.repeat("0", maxLength - s1.length()));
				}
				v1.append(s1);
				v1.append('.');
				if (maxLength > s2.length()) {
					v2.append(Strings.repeat("0", maxLength - s2.length()));
				}
				v2.append(s2);
				v2.append('.');
			}
			return v1.toString().compareTo(v2.toString());
		}

		private static String getPart(List<String> parts, int i) {
			final String result;
			if (i < parts.size() ) {
				result = parts.get(i);
			} else {
				// A missing part is padded to zeros by the caller, so "1.2" equals "1.2.0".
				result = "";
			}
			return result;
		}

	}

}
