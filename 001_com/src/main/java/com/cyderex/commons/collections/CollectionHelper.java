package com.cyderex.commons.collections;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public class CollectionHelper {

	private CollectionHelper() {
	}

	/**
	 * Returns the part of the list selected by a 1-based inclusive range such
	 * as "2..5", "2-5", "3..", "..4" or "7". A null, empty or "null" range
	 * selects the whole list.
	 */
	public static final List safeSubList(List list, String range) {
		if (range == null || range.equals("") || range.equals("null")) {
			return list;
		}
		// Turning "-" into ".." lets both separators split alike: "2-5" gives ["2", "5"].
		String[] indices = StringUtils.splitByWholeSeparator(StringUtils.replace(range, "-", ".."), "..");
		// A single token is an open start, an open end, or one index such as "7".
		if (indices.length == 1) {
			if (range.startsWith("..")) {
				indices = new String[] { "", indices[0] };
			} else if (range.endsWith("..")) {
				indices = new String[] { indices[0], "" };
			} else {
				indices = new String[] { indices[0], indices[0] };
			}
		}
		// Three or more tokens, as in "1..2..3", select the whole list.
		if (indices.length != 2) {
			return list;
		}
		int size = list.size();
		// toInt gives 0 for a blank or non-numeric start, so the range begins at index 0.
		int min = Math.max(NumberUtils.toInt(indices[0]) - 1, 0);
		// A blank or non-numeric end falls back to size; "3.." on 10 items gives min 2, max 9.
		int max = Math.min(NumberUtils.toInt(indices[1], size) - 1, size - 1);
		// A reversed range or a start past the end yields an empty list, not an exception.
		if (min > max) {
			return Collections.EMPTY_LIST;
		}
		return list.subList(min, max + 1);
	}

}
