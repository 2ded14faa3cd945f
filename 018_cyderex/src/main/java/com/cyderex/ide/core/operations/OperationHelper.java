/*
 * Computes the new value of a space-separated id list attribute after adding or removing one id.
 * The element itself is only read here and never changed.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Values of the space-separated id lists that containers keep of their children: the landmarks of
 * a site view or area, the order of the attributes of an entity or of the links of a unit.
 */
public final class OperationHelper {

	private OperationHelper() {
	}

	/**
	 * The parent's landmarks list with the id added (at the end, once) or removed.
	 */
	public static String getNewLandmarksAttribute(IMFElement parent, String id, boolean add) {
		return getNewOrderAttribute(parent, "landmarks", id, add);
	}

	/**
	 * The parent's id list in the given attribute with the id added (at the end, once) or removed.
	 */
	public static String getNewOrderAttribute(IMFElement parent, String qname, String id, boolean add) {
		// Splitting on ' ' drops empty tokens, so repeated spaces collapse: "a  b" gives [a, b].
		// The copy into an ArrayList is needed because the list from Arrays.asList cannot grow or
		// shrink.
		List<String> ids = new ArrayList<String>(Arrays.asList(StringUtils.split(parent.valueOf("@" + qname), ' ')));
		if (add) {
			// Adding keeps each id once: "a b" plus "b" stays "a b", "a b" plus "c" gives "a b c",
			// and a null id adds nothing.
			if (id != null && !ids.contains(id)) {
				ids.add(id);
			}
		} else {
			// remove(Object) drops only the first occurrence, and nothing when the id is absent:
			// "a b" without "a" gives "b".
			ids.remove(id);
		}
		return StringUtils.join(ids, ' ');
	}
}
