/*
 * Builds the text pattern used to find references to a set of elements. Each element adds its
 * "@id" value, and optionally its final id when that differs. Entries are joined with "|".
 */
package com.cyderex.commons.mf.ui.search;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public class SearchHelper {


	/**
	 * Elements that are null or have an empty id add nothing. A "|" is written only when the
	 * builder already holds text, so no separator leads the pattern.
	 */
	public static void appendPattern(IMFElement element, StringBuilder patterns, boolean appendFinal) {
		Preconditions.checkNotNull(patterns);
		if(element == null) {
			return;
		}
	    String id = element.valueOf("@id");
	    if(Strings.isNullOrEmpty(id)) {
	    	return;
	    }
	    if(patterns.length() > 0) {
	    	patterns.append("|");
	    }
	    patterns.append(id);
	    if(appendFinal) {
			String finalId = element.getFinalId();
			// Adding the final id only when it differs avoids duplicates. For ids "a" (final "a")
			// and "b" (final "x"), the result is "a|b|x".
			if(!id.equals(finalId)) {
				patterns.append("|");
				patterns.append(finalId);
			}
	    }
	}

	/** The pattern matching references to any of the elements: their ids (and final ids), "|"-separated. */
	public static String getReferencesPattern(List<IMFElement> elements) {
		StringBuilder patterns = new StringBuilder();
		for (IMFElement element : elements) {
			appendPattern(element, patterns, true);
		}
		return patterns.toString();
	}

}
