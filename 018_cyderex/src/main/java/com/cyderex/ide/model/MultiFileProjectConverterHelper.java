/*
 * Turns a map of old id to new id into edits of the model. createConverterFileMap and fixSyntaxId
 * build the map from the ids MultiFileProjectChecker expects; replaceIdForElement walks a subtree
 * and rewrites every attribute value token by token through a WRImportMultiFileProjectContext,
 * which holds the map and records each change. Every change is executed as a
 * SetAttributeMFOperation against the root; fixSyntaxId can then end the model's operation session
 * and reinitializes the id provider.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Changes the ids of a web project model: aligns them with its structure (see
 * {@link MultiFileProjectChecker}) and replaces old ids by new ones in every attribute that
 * refers to them, ids lists and expressions included.
 */
public final class MultiFileProjectConverterHelper {

	/** What an attribute value may hold besides ids: blanks and the separators of paths, lists and expressions. */
	private static final Pattern ID_TOKEN = Pattern.compile("[^\\s.,;:()\\[\\]|]+");

	private MultiFileProjectConverterHelper() {
	}

	/** The new id of each misaligned id of the model. */
	public static void createConverterFileMap(IMFRootElement rootElement, Map<String, String> oldId2newIdMap) {
		// If two misaligned elements share an old id, the later one in document order wins the
		// put.
		for (Map.Entry<IMFElement, String> entry : MultiFileProjectChecker.computeExpectedIds(rootElement).entrySet()) {
			oldId2newIdMap.put(entry.getKey().valueOf("@id"), entry.getValue());
		}
	}

	/**
	 * Replaces the old ids by the new ones in the attributes of the element and its descendants.
	 *
	 * @return the attribute values changed, in document order
	 */
	public static List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdForElement(IMFElement element,
			IMFRootElement rootElement, Map<String, String> oldId2newIdMap, IProgressMonitor monitor) {
		WRImportMultiFileProjectContext context = new WRImportMultiFileProjectContext(oldId2newIdMap);
		// An empty map means no traversal and an empty list.
		if (!oldId2newIdMap.isEmpty()) {
			replaceIds((MFElement) element, rootElement, context, monitor);
		}
		return context.getReplaceIdInfos();
	}

	private static void replaceIds(MFElement element, IMFRootElement rootElement, WRImportMultiFileProjectContext context,
			IProgressMonitor monitor) {
		// Cancellation is checked once per element; changes already made stay and are the ones
		// returned.
		if (monitor != null && monitor.isCanceled()) {
			return;
		}
		// A snapshot, since executing the operation changes attributes of this same DOM element
		// during the loop.
		for (Object o : new ArrayList<Object>(element.getDOMElement().attributes())) {
			Attribute attr = (Attribute) o;
			String oldValue = attr.getValue();
			String newValue = replaceIds(oldValue, context);
			// Only values that really change are rewritten and recorded.
			if (!newValue.equals(oldValue)) {
				String attrName = attr.getQualifiedName();
				new SetAttributeMFOperation(element, attrName, newValue, rootElement).execute();
				context.addReplaceIdInfo(new WRImportMultiFileProjectContext.ReplaceIdInfo(element, attrName, oldValue, newValue));
			}
		}
		// Children are visited in document order, so the recorded changes come out in that order.
		for (IMFElement child : element.selectElements("*")) {
			replaceIds((MFElement) child, rootElement, context, monitor);
		}
	}

	/** The value with each id in it that has a new id replaced: "ent1#att1 ent2" gives "pkg1#ent1#att1 ent2". */
	static String replaceIds(String value, WRImportMultiFileProjectContext context) {
		// With the map {sv1#page2 -> sv3#page2}, "sv1#page2|sv1#page4" gives
		// "sv3#page2|sv1#page4"; a token is looked up whole, so a key such as sv1 that is only
		// part of a token never matches.
		Matcher matcher = ID_TOKEN.matcher(value);
		StringBuffer replaced = new StringBuffer();
		while (matcher.find()) {
			String newId = context.getNewId(matcher.group());
			// quoteReplacement keeps any '$' or '\' in an id literal instead of reading it as a
			// group reference.
			matcher.appendReplacement(replaced, Matcher.quoteReplacement(newId != null ? newId : matcher.group()));
		}
		// Copies what follows the last token, such as a closing bracket.
		matcher.appendTail(replaced);
		return replaced.toString();
	}

	/**
	 * Aligns the ids of the element and its descendants with the model's structure, everywhere
	 * they are referred to in the model, and lets the model's id provider learn the new ids.
	 *
	 * @param project the project of the model
	 * @param endSession whether the changes are told to the model's listeners now (false when a
	 *        command that makes more changes tells them)
	 * @param printOut whether the ids found misaligned are printed
	 * @param label what the alignment is reported as in the log (null: not logged)
	 */
	public static void fixSyntaxId(IMFElement element, IProject project, boolean endSession, boolean printOut,
			String label) {
		MultiFileProjectChecker.CheckInfo checkInfo = MultiFileProjectChecker.checkSyntaxId(element);
		if (printOut) {
			checkInfo.printOutResult();
		}
		// Nothing misaligned: no map, no traversal, no session end and no log line.
		if (checkInfo.getInvalidElements().isEmpty()) {
			return;
		}
		Map<String, String> oldId2newIdMap = new HashMap<String, String>();
		for (IMFElement invalid : checkInfo.getInvalidElements()) {
			oldId2newIdMap.put(invalid.valueOf("@id"), checkInfo.getExpectedId(invalid));
		}
		// Replacement runs over the whole model, not only the checked subtree, since any element
		// may refer to a moved id.
		IMFRootElement rootElement = element.getRootElement();
		int changed = 0;
		// Starting from the root's children leaves the attributes of the root element itself
		// unchanged.
		for (IMFElement child : rootElement.selectElements("*")) {
			// No monitor, so this walk cannot be cancelled; changed sums the rewritten attribute
			// values, not the ids.
			changed += replaceIdForElement(child, rootElement, oldId2newIdMap, null).size();
		}
		// the provider of a model is initialized as it is attached: it counts the aligned ids anew
		if (rootElement.getIdProvider() instanceof AbstractMFIdProvider) {
			((AbstractMFIdProvider) rootElement.getIdProvider()).reinit();
		}
		if (endSession) {
			MFRegistry.getOperationManager(rootElement.getModelId()).endSession();
		}
		if (label != null) {
			System.out.println(label + ": " + oldId2newIdMap.size() + " identifier(s) aligned, " + changed
					+ " attribute value(s) changed");
		}
	}
}
