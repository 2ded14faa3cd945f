/*
 * Computes, for a subtree of the model, the id each element should have under the path rule and
 * keeps only those that differ from the current id. checkSyntaxId wraps computeExpectedIds in a
 * CheckInfo; computeExpectedIds first works out the aligned id of the subtree's closest ancestor
 * with an id, realigning that ancestor recursively, then walks the subtree in document order,
 * passing each aligned id down as the prefix for its descendants. isPath keeps contributed ids out
 * of the rule; they are read once from the extension registry and cached in a static set shared by
 * every call.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.ide.core.contributors.IMultiFileProjectChecker;
import com.cyderex.model.Constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Checks that the ids of a web project model follow its structure, as the id provider makes
 * them: an id that is a path ("sv1#page2#cau3") is the id of its element's closest ancestor with
 * an id (the root excepted), the separator '#' and its own final id; an id without separator
 * stands for itself. The ids that contributions (extension point
 * com.cyderex.ide.core.multiFileProjectChecker) add to every project keep their value. An element
 * moved to another parent keeps its old path until it is aligned: "sv1#page2" under "sv3" should
 * be "sv3#page2".
 */
public final class MultiFileProjectChecker {

	public static final String EXTENSION_POINT_ID = "com.cyderex.ide.core.multiFileProjectChecker";

	/**
	 * Filled by the first getUnchangeableIds call and never refreshed; only that synchronized
	 * method reads or writes it.
	 */
	private static Set<String> unchangeableIds;

	private MultiFileProjectChecker() {
	}

	/** The result of a check: each misaligned element with the id it should have. */
	public static final class CheckInfo {
		private final IMFElement checkedElement;
		/**
		 * Misaligned element to expected id, in the preorder collect visits them; aligned elements
		 * never appear.
		 */
		private final Map<IMFElement, String> expectedIds;

		CheckInfo(IMFElement checkedElement, Map<IMFElement, String> expectedIds) {
			this.checkedElement = checkedElement;
			this.expectedIds = expectedIds;
		}

		/**
		 * A read-only view of the keys, iterating in document order;
		 * MultiFileProjectConverterHelper.fixSyntaxId does nothing when it is empty.
		 */
		public Set<IMFElement> getInvalidElements() {
			return Collections.unmodifiableSet(expectedIds.keySet());
		}

		public String getExpectedId(IMFElement element) {
			return expectedIds.get(element);
		}

		/** One line per misaligned element: its id and the id it should have. */
		public String getDetails() {
			// With page2 moved under sv3 the text is "sv1#page2 -> sv3#page2" plus a newline;
			// empty when nothing is misaligned.
			StringBuilder details = new StringBuilder();
			for (Map.Entry<IMFElement, String> entry : expectedIds.entrySet()) {
				details.append(entry.getKey().valueOf("@id")).append(" -> ").append(entry.getValue()).append('\n');
			}
			return details.toString();
		}

		public void printOutResult() {
			String id = checkedElement.valueOf("@id");
			if (expectedIds.isEmpty()) {
				System.out.println("Identifiers of '" + id + "' aligned");
			} else {
				System.out.println("Identifiers of '" + id + "' not aligned:\n" + getDetails());
			}
		}
	}

	/** The misaligned ids of the element and its descendants. */
	public static CheckInfo checkSyntaxId(IMFElement element) {
		return new CheckInfo(element, computeExpectedIds(element));
	}

	/**
	 * The id each misaligned element of the subtree should have, in document order. The parent id
	 * of the element itself is that of its closest ancestor with an id, aligned itself.
	 */
	static Map<IMFElement, String> computeExpectedIds(IMFElement element) {
		Map<IMFElement, String> expectedIds = new LinkedHashMap<IMFElement, String>();
		// The parent id comes from the element's parent, so the start element is judged like any
		// descendant: a page sv1#page2 under a site view sv3 gets parent id sv3 and is expected to
		// be sv3#page2.
		collect(element, getExpectedParentId(element.getParentElement()), expectedIds);
		return expectedIds;
	}

	private static String getExpectedParentId(IMFElement ancestor) {
		// Climbs past elements without an id and stops before the root, so the root's id never
		// becomes a prefix; with no id below the root the result is the empty string.
		for (IMFElement e = ancestor; e != null && !(e instanceof IMFRootElement); e = e.getParentElement()) {
			String id = e.valueOf("@id");
			if (!StringUtils.isEmpty(id)) {
				// A path ancestor is realigned from its own ancestors first, so a moved ancestor
				// contributes the id it will have, sv3#page2 rather than sv1#page2.
				return isPath(id) ? join(getExpectedParentId(e.getParentElement()), MFElementHelper.getFinalId(id)) : id;
			}
		}
		return "";
	}

	private static void collect(IMFElement element, String parentId, Map<IMFElement, String> expectedIds) {
		String id = element.valueOf("@id");
		String childrenParentId = parentId;
		// Elements without an id, and the root even with one, pass the parent id to their children
		// unchanged.
		if (!StringUtils.isEmpty(id) && !(element instanceof IMFRootElement)) {
			// A plain or contributed id is expected to stay as it is, and still becomes the prefix
			// for its descendants.
			String expectedId = isPath(id) ? join(parentId, MFElementHelper.getFinalId(id)) : id;
			if (!expectedId.equals(id)) {
				expectedIds.put(element, expectedId);
			}
			// Descendants are judged against the expected id, not the current one, so a misaligned
			// element carries its whole subtree along.
			childrenParentId = expectedId;
		}
		List<IMFElement> children = element.selectElements("*");
		for (IMFElement child : children) {
			collect(child, childrenParentId, expectedIds);
		}
	}

	private static boolean isPath(String id) {
		// A contributed id is never treated as a path, even when it contains the separator.
		return id.indexOf(Constants.ID_SEPARATOR_PATH) >= 0 && !getUnchangeableIds().contains(id);
	}

	private static String join(String parentId, String finalId) {
		// join("", "page2") gives page2 and join("sv3", "page2") gives sv3#page2.
		return parentId.length() > 0 ? parentId + Constants.ID_SEPARATOR_PATH + finalId : finalId;
	}

	/** The ids that the contributions add to every project; they keep their value. */
	public static synchronized Set<String> getUnchangeableIds() {
		if (unchangeableIds == null) {
			Set<String> ids = new HashSet<String>();
			// Outside a running platform no contribution is read, and the empty set is what stays
			// cached.
			if (Platform.isRunning()) {
				for (IConfigurationElement config : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID)) {
					try {
						// Contributions whose executable extension cannot be created are skipped;
						// ids repeated across contributions collapse in the set.
						ids.addAll(((IMultiFileProjectChecker) config.createExecutableExtension("class")).getUnhangableIds());
					} catch (CoreException e) {
						// a contribution that cannot be made reserves no id
					}
				}
			}
			unchangeableIds = Collections.unmodifiableSet(ids);
		}
		return unchangeableIds;
	}
}
