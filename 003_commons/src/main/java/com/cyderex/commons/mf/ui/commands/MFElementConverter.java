/*
 * Converts a model element into an element of another public type, and scores how well one type
 * can stand in for another. convert creates the target element through the model's factory. It
 * then copies the attributes both types' clipboard handlers accept, the non-blank text, and the
 * children the target type allows, pasting each child through its own clipboard handler with the
 * shared context. getAvailableTypesFor scores each candidate type in [0..1] by averaging matched
 * attribute descriptors and shared child types, after consulting an IConversionInfoFactory whose
 * explicit rules can forbid or force a pair. printOutBestMachings prints the whole score matrix to
 * standard output.
 */
package com.cyderex.commons.mf.ui.commands;

import com.google.common.collect.Maps;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

public class MFElementConverter {
	
	/**
	 * Orders by Class.toString(), which starts with "class " or "interface ", so the kind is
	 * compared first and then the fully qualified name.
	 */
	private static final Comparator<Class<? extends IMFElement>> TYPE_COMPARATOR = new Comparator<Class<? extends IMFElement>>() {
		@Override
		public int compare(Class<? extends IMFElement> o1,
				Class<? extends IMFElement> o2) {
			return (o1 + "").compareTo(o2 + "");
		}
	};

	/**
	 * Looks up the factory registered for the model id and lets it instantiate the public type.
	 */
	private static final IMFElement createElement(
			Class<? extends IMFElement> publicType, String modelId) {
		return MFRegistry.getModelFactory(modelId).createElement(publicType);
	}

	/**
	 * @param ctx
	 *            The context.
	 * @return The new element, never null.
	 */
	public static final IMFElement convert(final MFElementConverterContext ctx) {
		// The cast requires the context's old element to be an MFElement.
		final MFElement oldElem = (MFElement) ctx.oldElement;
		Class<? extends IMFElement> newType = ctx.newType;
		Class<? extends IMFElement> oldType = oldElem.getPublicType();
		// Taken from the old element's parent, so the replacement is registered under the same
		// parent id as the element it replaces.
		final String parentId = MFElementHelper.getParentId(oldElem
				.getParentElement());
		MFElement newElem = createNewElement(ctx, oldElem, newType, oldType,
				parentId, null);
		// Runs only after the whole subtree has been copied, so required children and local id
		// references are handled against the finished new element.
		ctx.addRequiredChildren(newElem, oldElem);
		ctx.replaceLocalIdRefs(newElem);
		return newElem;
	}

	/**
	 * The steps run in a fixed order: register ids, copy attributes, copy children, then fix
	 * custom settings against the completed copy.
	 */
	private static final MFElement createNewElement(
			final MFElementConverterContext ctx,
			final MFElement oldElem,
			Class<? extends IMFElement> newType,
			Class<? extends IMFElement> oldType,
			String parentId,
			IProgressMonitor monitor) {
		MFElement newElem = (MFElement) createElement(newType, ctx.modelId);
		// Runs before children are copied; the id read back from the new element afterwards is
		// passed as the parent id of every pasted child.
		ctx.registerId(oldElem, newElem, parentId);
		// Paste attributes
		Set<String> copiedAttributes = new HashSet<String>();
		copiedAttributes.add("id");
		copyAttributes(newElem, oldElem, copiedAttributes);
		// Paste children
		copyChildren(ctx, newElem, oldElem, newElem.valueOf("@id"), monitor);
		ctx.fixCustomSettings(newElem, oldElem);
		return newElem;
	}

	/**
	 * Child node names come from the new element's clipboard handler, so only old children whose
	 * node name the target type accepts are carried over; the others are dropped.
	 */
	private static final void copyChildren(final MFElementConverterContext ctx,
			final MFElement newElem, final MFElement oldElem, String parentId,
			IProgressMonitor monitor) {
		AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) newElem
				.getClipboardHandler();
		List<String> names = new ArrayList<String>(clipboardHandler
				.getChildNodeTypesMap().keySet());
		// Sorting fixes the append order: children are grouped by node name alphabetically rather
		// than kept in their original document order.
		Collections.sort(names);
		for (String name : names) {
			for (IMFElement child : oldElem.selectElements(name)) {
				Element copy = ((MFElement) child).getDOMElement();
				// Each child is pasted by its own clipboard handler with the shared context; a
				// null pair or a null first value means that child is skipped.
				Pair<IMFElement, IMFElement> pair = child
						.getClipboardHandler().getElementToPaste(copy, ctx,
								"", newElem, parentId, monitor);
				IMFElement newChild = pair != null ? pair.first : null;
				if (newChild != null) {
					newElem.addChild(newChild, null);
				}
			}
		}
	}

	/**
	 * Copies only attribute names that both handlers list, plus the element's text.
	 */
	private static final void copyAttributes(MFElement newElem,
			MFElement oldElem, Set<String> copiedAttributes) {

		Set<String> sourceAttr = ((AbstractMFClipboardHandler) oldElem
				.getClipboardHandler()).getAttributeNamesToCopy();
		Set<String> targetAttr = ((AbstractMFClipboardHandler) newElem
				.getClipboardHandler()).getAttributeNamesToCopy();

		// intersection returns a raw collection, hence the cast; for example old {name,size,color}
		// and new {name,color,width} copy only name and color.
		for (Object obj : CollectionUtils.intersection(sourceAttr, targetAttr)) {
			String attrName = (String) obj;
			newElem.setAttribute(attrName,
					oldElem.valueOf('@' + attrName));
		}
		Element source = oldElem.getDOMElement();
		Element target = newElem.getDOMElement();
		String text = source.getText();
		// StringUtils.isWhitespace is true for an empty string too, so empty or blank text leaves
		// the target untouched.
		if (!StringUtils.isWhitespace(text)) {
			// Adds xml:space="preserve" so whitespace inside the copied text is kept.
			target.addAttribute(DocumentHelper.createQName("space",
					Namespace.XML_NAMESPACE), "preserve");
			target.setText(text);
		}

	}

	/**
	 * Pairs attribute descriptors of two types greedily; every descriptor of either type appears
	 * in exactly one pair, with null on the side that found no partner.
	 */
	private static List<Pair<IClipboardAttributeDescriptor, IClipboardAttributeDescriptor>> matchProperties(
			Class<? extends IMFElement> type1,
			Class<? extends IMFElement> type2,
			IMFRootElement rootElement) {
		List<IClipboardAttributeDescriptor> props1 = new ArrayList<IClipboardAttributeDescriptor>();
		List<IClipboardAttributeDescriptor> props2 = new ArrayList<IClipboardAttributeDescriptor>();
		props1.addAll(getProperties(type1, rootElement));
		props2.addAll(getProperties(type2, rootElement));
		List<Pair<IClipboardAttributeDescriptor, IClipboardAttributeDescriptor>> propsPair = new ArrayList<Pair<IClipboardAttributeDescriptor, IClipboardAttributeDescriptor>>();
		for (IClipboardAttributeDescriptor prop1 : props1) {
			IClipboardAttributeDescriptor p2 = null;
			float val = 0;
			for (IClipboardAttributeDescriptor prop2 : props2) {
				float newVal = PropertyEvaluator.evaluate(prop1, prop2);
				// Requires a score strictly above 0.5 and strictly better than the best so far, so
				// the first of equal scores wins; since evaluate's only scores above 0.5 are 0.7
				// and 1.0, a partner must have the same descriptor type.
				if (newVal > 0.5 && newVal > val) {
					val = newVal;
					p2 = prop2;
				}
			}
			Pair<IClipboardAttributeDescriptor, IClipboardAttributeDescriptor> pair = new Pair<IClipboardAttributeDescriptor, IClipboardAttributeDescriptor>(
					prop1, p2);
			propsPair.add(pair);
			if (p2 != null) {
				// Removing the partner ensures each second descriptor is used at most once.
				props2.remove(p2);
			}
		}
		// Leftover second descriptors are added with a null first side so they still count in
		// doEvaluate's average.
		for (IClipboardAttributeDescriptor prop2 : props2) {
			Pair<IClipboardAttributeDescriptor, IClipboardAttributeDescriptor> pair = new Pair<IClipboardAttributeDescriptor, IClipboardAttributeDescriptor>(
					null, prop2);
			propsPair.add(pair);
		}
		return propsPair;
	}

	/**
	 * Returns an empty list when the root is null, the type has no clipboard handler or the
	 * handler lists no attributes.
	 */
	private static final List<IClipboardAttributeDescriptor> getProperties(
			Class<? extends IMFElement> type, IMFRootElement rootElement) {
		List<IClipboardAttributeDescriptor> list = new ArrayList<IClipboardAttributeDescriptor>();
		AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) (rootElement != null ? rootElement
				.getClipboardHandler(type) : null);
		List<IClipboardAttributeDescriptor> temp = clipboardHandler != null ? clipboardHandler
				.getAttributesToCopy() : null;
		if (temp != null) {
			list.addAll(temp);
		}
		return list;
	}

	/**
	 * Returns the child node types the type's clipboard handler allows; empty for a null type or a
	 * missing handler, and rootElement must be non-null whenever type is.
	 */
	private static Set<Class<? extends IMFElement>> getSubTypes(
			Class<? extends IMFElement> type, IMFRootElement rootElement) {
		Set<Class<? extends IMFElement>> set = new HashSet<Class<? extends IMFElement>>();
		Map<String, Class<? extends IMFElement>> map = null;
		if (type != null) {
			AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) rootElement
					.getClipboardHandler(type);
			if (clipboardHandler != null) {
				map = clipboardHandler.getChildNodeTypesMap();
			}
		}
		if (map != null) {
			set.addAll(map.values());
		}
		return set;
	}

	/**
	 * Same greedy scheme as matchProperties, but only an identical class scores, so each pair is
	 * (T,T) or has a null side; children {X,Y} against {X,Z} give (X,X), (Y,null), (null,Z).
	 */
	private static List<Pair<Class<? extends IMFElement>, Class<? extends IMFElement>>> matchSubTypes(
			Class<? extends IMFElement> type1,
			Class<? extends IMFElement> type2, IMFRootElement rootElement) {
		Set<Class<? extends IMFElement>> suTypes1 = getSubTypes(type1,
				rootElement);
		Set<Class<? extends IMFElement>> suTypes2 = getSubTypes(type2,
				rootElement);
		List<Pair<Class<? extends IMFElement>, Class<? extends IMFElement>>> suPair = new ArrayList<Pair<Class<? extends IMFElement>, Class<? extends IMFElement>>>();
		for (Class<? extends IMFElement> su1 : suTypes1) {
			Class<? extends IMFElement> p2 = null;
			int val = 0;
			for (Class<? extends IMFElement> su2 : suTypes2) {
				int newVal = (su1 == su2) ? 100 : 0;
				if (newVal > val) {
					val = newVal;
					p2 = su2;
				}
			}
			Pair<Class<? extends IMFElement>, Class<? extends IMFElement>> pair = new Pair<Class<? extends IMFElement>, Class<? extends IMFElement>>(
					su1, p2);
			suPair.add(pair);
			if (p2 != null) {
				suTypes2.remove(p2);
			}
		}
		for (Class<? extends IMFElement> su2 : suTypes2) {
			Pair<Class<? extends IMFElement>, Class<? extends IMFElement>> pair = new Pair<Class<? extends IMFElement>, Class<? extends IMFElement>>(
					null, su2);
			suPair.add(pair);
		}
		return suPair;
	}

	/**
	 * Keys a descriptor by its descriptor type and attribute name.
	 */
	private static class PropertyEvaluator {
		private final String attrName;
		private final Class<? extends IClipboardAttributeDescriptor> type;

		private PropertyEvaluator(IClipboardAttributeDescriptor prop) {
			this.attrName = prop.getAttributeName();
			this.type = prop.getAttributeDescriptorType();
		}

		@Override
		public String toString() {
			return type + "." + attrName;
		}

		/**
		 * Returns "" for null, otherwise "type.attributeName".
		 */
		public static String getInfo(IClipboardAttributeDescriptor prop) {
			if (prop == null) {
				return "";
			}
			return new PropertyEvaluator(prop).toString();
		}

		/**
		 * @param prop1
		 *            The first attribute descriptor to evaluate.
		 * @param prop2
		 *            The second attribute descriptor to evaluate.
		 * @return A value in [0..1] range indicating the "same meaning" level.
		 *         If the value is greater than 0.5 then the attributes are
		 *         somehow equivalent.
		 */
		public static float evaluate(IClipboardAttributeDescriptor prop1,
				IClipboardAttributeDescriptor prop2) {
			if (prop1 == null || prop2 == null) {
				return 0.0f;
			}
			PropertyEvaluator k1 = new PropertyEvaluator(prop1);
			PropertyEvaluator k2 = new PropertyEvaluator(prop2);
			// Different descriptor types score 0.1, below the 0.5 match level.
			if (k1.type != k2.type) {
				return 0.1f;
			}
			// Reached only when both descriptor types are null.
			if (k1.type == null) {
				return 0.4f;
			}
			// Same descriptor type and same name is a full match; same type with another name
			// scores 0.7, still above 0.5.
			if (k1.attrName.equals(k2.attrName)) {
				return 1.0f;
			}
			return 0.7f;
		}

	}

	/**
	 * @return A value in [0..1] range:
	 *         <ul>
	 *         <li>0: incompatible
	 *         <li>0..minAvg: low value
	 *         <li>minAvg..1: high value
	 *         <li>1: equivalent types
	 *         </ul>
	 */
	private static final float evaluateTypes(
			Class<? extends IMFElement> type1, Class<? extends IMFElement> type2,
			float minAvg, IMFRootElement rootElement,
			IConversionInfoFactory conversionInfoFactory) {
		// Returns minAvg itself for a null source, so that result passes a ">= minAvg" test.
		float avg = 0f;
		if (type1 == null) {
			return minAvg;
		}
		if (type1 == type2) {
			return avg;
		}
		// Rules are looked up by qualified name, resolved through the factory of the root
		// element's model.
		MFFactory factory = MFRegistry.getModelFactory(rootElement
				.getModelId());
		String name1 = factory.getQualifiedNameByPublicType(type1);
		String name2 = factory.getQualifiedNameByPublicType(type2);
		IConversionInfo info = conversionInfoFactory.getConversionInfo(name1,
				name2);
		// An invalid rule scores 0, below any threshold in [0..1].
		if (info.isInvalidConversion()) {
			return 0.0f; // Really stop
		}
		if (info.isExtraConversion()) {
			// An extra rule returns exactly the threshold, so it always passes
			// getAvailableTypesFor's ">=" test; with the Integer.MAX_VALUE threshold only such
			// pairs pass.
			return minAvg; // Ignore
		}
		// A fresh cache per call, so results are shared only within one recursive evaluation.
		Map<_Types, Float> results = Maps.newHashMap();
		avg = evaluate(new _Types(type1, type2), rootElement, results);
		return avg;
	}

	/**
	 * Used for usefull types caching.
	 */
	private static final class _Types {

		/**
		 * Ordered pair of types used as a cache key; either side may be null.
		 */
		public final Class<? extends IMFElement> type1;
		public final Class<? extends IMFElement> type2;

		private final int _hashCode;

		public _Types(Class<? extends IMFElement> type1,
				Class<? extends IMFElement> type2) {
			this.type1 = type1;
			this.type2 = type2;
			// XOR makes the hash symmetric: (A,B) and (B,A) share a bucket while equals stays
			// order-sensitive, and (A,A) hashes to 0.
			this._hashCode = ObjectUtils.hashCode(type1)
					^ ObjectUtils.hashCode(type2);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof _Types) {
				_Types p2 = (_Types) obj;
				if (ObjectUtils.equals(type1, p2.type1)
						&& ObjectUtils.equals(type2, p2.type2)) {
					return true;
				}
				return false;
			}
			return false;

		}

		@Override
		public int hashCode() {
			return _hashCode;
		}

	}

	/**
	 * Memoizes doEvaluate per ordered type pair.
	 */
	private static final float evaluate(_Types types,
			IMFRootElement rootElement, Map<_Types, Float> results) {
		Float oldValue = results.get(types);
		if (oldValue != null) {
			return (float) oldValue;
		}
		float newValue = doEvaluate(types, rootElement, results);
		// The value is stored only after doEvaluate returns.
		results.put(types, newValue);
		return newValue;
	}

	/**
	 * Averages up to two partial scores: the attribute match average and the child type match
	 * average.
	 */
	private static float doEvaluate(_Types types, IMFRootElement rootElement,
			Map<_Types, Float> results) {
		if (types == null) {
			return 0.0f;
		}
		Class<? extends IMFElement> type1 = types.type1;
		Class<? extends IMFElement> type2 = types.type2;
		// A null side, as produced for unmatched child types, scores 0.
		if (type1 == null || type2 == null) {
			return 0.0f;
		}
		if (type1 == type2) {
			return 1.0f;
		}
		List<Float> avgs = new ArrayList<Float>();
		List<Pair<IClipboardAttributeDescriptor, IClipboardAttributeDescriptor>> propsPair = matchProperties(
				type1, type2, rootElement);
		if (!propsPair.isEmpty()) {
			float vTot = 0f;
			for (Pair<IClipboardAttributeDescriptor, IClipboardAttributeDescriptor> pair : propsPair) {
				IClipboardAttributeDescriptor p1 = pair.first;
				IClipboardAttributeDescriptor p2 = pair.second;
				float v = PropertyEvaluator.evaluate(p1, p2);
				// Scores below 0.5 add nothing but their pair still counts in the denominator; for
				// example scores 1.0, 0.7 and an unmatched 0 give 1.7/3, about 0.567.
				if (v >= 0.5f) {
					vTot += v;
				}
			}
			float a = (vTot / propsPair.size());
			avgs.add(a);
		}
		List<Pair<Class<? extends IMFElement>, Class<? extends IMFElement>>> suPair = matchSubTypes(
				type1, type2, rootElement);
		if (!suPair.isEmpty()) {
			float vTot = 0f;
			for (Pair<Class<? extends IMFElement>, Class<? extends IMFElement>> pair : suPair) {
				Class<? extends IMFElement> p1 = pair.first;
				Class<? extends IMFElement> p2 = pair.second;
				// Paired child types are identical (score 1) or have a null side (score 0), so
				// this average is the share of pairs present on both sides; {X,Y} against {X,Z}
				// gives 1/3.
				vTot += evaluate(new _Types(p1, p2), rootElement, results);
			}
			float a = (vTot / suPair.size());
			avgs.add(a);
		}
		float cnt = 0;
		for (float a : avgs) {
			cnt += a;
		}
		int size = avgs.size();
		// Types with neither attributes nor child types count as a full match; otherwise, for
		// example, 0.5 and 1/3 average to about 0.417.
		return size > 0 ? cnt / size : 1.0f;
	}

	/**
	 * @param conversionInfoFactory
	 *            The conversion information factory contains manually adjusted
	 *            conversion rules among elements.
	 * @return A list of types that can substitute the current element.
	 */
	public static final List<Class<? extends IMFElement>> getAvailableTypesFor(
			IMFElement element, IConversionInfoFactory conversionInfoFactory) {
		// The threshold comes from the rules factory and may be Integer.MAX_VALUE.
		float minAvg = conversionInfoFactory.getMinAvarage();
		List<Class<? extends IMFElement>> availableTypes = new ArrayList<Class<? extends IMFElement>>();
		Class<? extends IMFElement> currentType = element.getPublicType();
		IMFRootElement rootElement = element.getRootElement();
		Collection<Class<? extends IMFElement>> types = conversionInfoFactory
				.getPublicTypes(rootElement);
		for (final Class<? extends IMFElement> type : types) {
			// Skips the element's own type and any type the element has no clipboard handler for.
			if (currentType == type
					|| element.getClipboardHandler(type) == null) {
				continue;
			}
			float avg = evaluateTypes(currentType, type, minAvg, rootElement,
					conversionInfoFactory);
			// Uses ">=", so a score equal to the threshold, such as an extra conversion's, is
			// accepted.
			if (avg >= minAvg) {
				availableTypes.add(type);
			}
		}
		return availableTypes;
	}

	/**
	 * Debug method.
	 */
	public static final void printOutBestMachings(
			float minValue, boolean useUselessTypes,
			IMFRootElement rootElement,
			IConversionInfoFactory conversionInfoFactory) {
		// Only types for which the root element has a clipboard handler take part.
		List<Class<? extends IMFElement>> allTypes = new ArrayList<Class<? extends IMFElement>>();
		Collection<Class<? extends IMFElement>> types = conversionInfoFactory
				.getPublicTypes(rootElement);
		for (Class<? extends IMFElement> type : types) {
			if (rootElement.getClipboardHandler(type) == null) {
				continue;
			}
			allTypes.add(type);
		}
		Collections.sort(allTypes, TYPE_COMPARATOR);
		List<Pair<String, String>> avgs100 = new ArrayList<Pair<String, String>>();
		int sizeMax = 0;
		Map<Pair<String, String>, Float> map = new HashMap<Pair<String, String>, Float>();
		Set<Class<? extends IMFElement>> useLessTypes = new HashSet<Class<? extends IMFElement>>();
		// Evaluates every ordered pair of types, including each type with itself.
		for (Class<? extends IMFElement> type1 : allTypes) {
			boolean flag = false;
			for (Class<? extends IMFElement> type2 : allTypes) {
				Pair<String, String> k1 = new Pair<String, String>(
						type1.getName(), type2.getName());
				Pair<String, String> k2 = new Pair<String, String>(
						type2.getName(), type1.getName());
				float avg = evaluateTypes(type1, type2, minValue, rootElement,
						conversionInfoFactory);
				// Scores under the threshold are shown as 0; any score at or above it marks the
				// row type as useful.
				if (avg < minValue) {
					avg = 0;
				} else {
					flag = true;
				}
				// Both orders are stored under the same value, so each cell pair ends up holding
				// the direction evaluated later in sorted order.
				map.put(k1, avg);
				map.put(k2, avg);
				sizeMax = Math.max(sizeMax,
						Math.max(k1.first.length(), k2.first.length()));
				if (avg == 1.0f) {
					avgs100.add(k1);
				}
			}
			// When useUselessTypes is true, types with no score at the threshold are hidden from
			// both rows and columns.
			if (!flag && useUselessTypes) {
				useLessTypes.add(type1);
			}
		}
		String emptyTitle = getText("", sizeMax, " ");
		int cellWidth = 6;
		// Sized to the visible types, matching the skips in the loop below.
		String[] titles = new String[allTypes.size() - useLessTypes.size()];
		int k = 0;
		for (Class<? extends IMFElement> type1 : allTypes) {
			if (useLessTypes.contains(type1)) {
				continue;
			}
			// Names are right-aligned to the longest name so the vertical headers line up at the
			// bottom.
			titles[k] = getText(type1.getName(), sizeMax, " ");
			k++;
		}
		// Print titles
		for (int j = 0; j < sizeMax; j++) {
			// The three label rows sit near the bottom of the header and appear only when the
			// longest name has at least five characters.
			if (j == sizeMax - 5) {
				System.out.print(getText("Conversion      ", sizeMax, " ")
						+ "|");
			} else if (j == sizeMax - 4) {
				System.out.print(getText("Evaluation      ", sizeMax, " ")
						+ "|");
			} else if (j == sizeMax - 3) {
				System.out
						.print(getText("MIN_VALUE=" + (int) (minValue * 100)
								+ "%    ", sizeMax, " ")
								+ "|");
			} else {
				System.out.print(emptyTitle + "|");
			}
			for (int i = 0; i < titles.length; i++) {
				// Each header cell is four spaces, one character of the type name and one space,
				// six wide in all.
				String s = StringUtils.repeat(" ", cellWidth - 2) + titles[i].charAt(j) + StringUtils.repeat(" ", 1);
				s = getText(s, cellWidth, " ");
				System.out.print(s + "|");
			}
			System.out.println();
		}
		// Print evaluations
		String LINE = StringUtils.repeat("-", sizeMax) + "+"
				+ StringUtils.repeat(StringUtils.repeat("-", cellWidth) + "+",
						allTypes.size() - useLessTypes.size());
		// Separator: a dash run under the name column, then one dash cell per visible column.
		System.out.println(LINE);
		int decimals = 2;
		float p2 = (float) Math.pow(10, decimals);
		for (Class<? extends IMFElement> type1 : allTypes) {
			if (useLessTypes.contains(type1)) {
				continue;
			}
			System.out.print(getText(type1.getName(), sizeMax, " ") + "|");
			for (Class<? extends IMFElement> type2 : allTypes) {
				if (useLessTypes.contains(type2)) {
					continue;
				}
				Pair<String, String> k1 = new Pair<String, String>(
						type1.getName(), type2.getName());
				String s = StringUtils.repeat(" ", cellWidth);
				if (!k1.first.equals(k1.second)) {
					// Scales to percent and then by 100 for two decimals, truncating; 0.5 gives
					// 5000, then 50.0, integer part 50 and fraction 0, printed as " 50.00".
					int avg0 = (int) (map.get(k1) * 100 * p2);
					float avg1 = avg0 / p2;
					int avg2 = (int) (avg1);
					int avg3 = (int) ((avg1 - avg2) * p2);
					// Hundredths
					String s2 = getText(avg2 + "", cellWidth - 1 - decimals,
							" ")
							+ "."
							+ getText(avg3 + "", decimals, "0");
					// Zero cells stay blank.
					if (Float.parseFloat(s2) > 0) {
						s = s2;
					}
				} else {
					// The diagonal is shown as stars instead of a score.
					s = StringUtils.repeat("*", cellWidth);
				}
				System.out.print(s + "|");
			}
			System.out.println();
			System.out.println(LINE);
		}
	}

	/**
	 * Right-aligns to size and, when longer, keeps only the last size characters; getText("7", 2,
	 * "0") is "07" and getText("abcdef", 3, " ") is "def".
	 */
	private static final String getText(String str, int size, String padStr) {
		str = StringUtils.leftPad(str, size, padStr);
		int index = str.length() - size;
		return StringUtils.substring(str, index, str.length());
	}

	/**
	 * Holds invalid and extra conversion rules as name pairs, with ALL usable as a wildcard on
	 * either side; subclasses choose the offered types through isAvailable.
	 */
	public static abstract class ConversionInfoFactory implements
			IConversionInfoFactory {

		/**
		 * Wildcard name; the upper-casing in ConversionInfo leaves it unchanged.
		 */
		public static final String ALL = "*";

		private final Set<IConversionInfo> invalidConversions = new HashSet<IConversionInfo>();
		private final Set<IConversionInfo> extraConversions = new HashSet<IConversionInfo>();
		private final float minAvg;

		private Collection<Class<? extends IMFElement>> allPublicTypes;

		public ConversionInfoFactory() {
			this(0.5f);
		}

		public ConversionInfoFactory(float minAvg) {
			this.minAvg = minAvg;
			// Integer.MAX_VALUE is allowed as the threshold: real scores never reach it, so only
			// extra conversions, which return the threshold itself, pass; any other value outside
			// [0..1] makes Assert.isTrue throw.
			if (minAvg != Integer.MAX_VALUE) { // Explicit converions
				Assert.isTrue(minAvg >= 0f && minAvg <= 1f, "Invalid value"
						+ minAvg
						+ ".  Expected [0..1] or Integer.MAX_VALUE for explicit converions.");
			}
		}

		@Override
		public final IConversionInfo getConversionInfo(String name1,
				String name2) {
			// A new instance each call; ConversionInfo equality is by value, so set lookups still
			// match.
			return new ConversionInfo(name1, name2, this);
		}

		@Override
		public final float getMinAvarage() {
			return minAvg;
		}

		@Override
		public final boolean isInvalidConversion(IConversionInfo conversionInfo) {
			// A pair that is also an extra conversion is never treated as invalid, so extra rules
			// override invalid ones.
			if (contains(invalidConversions, conversionInfo)
					&& !contains(extraConversions, conversionInfo)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public final boolean isExtraConversion(IConversionInfo conversionInfo) {
			return contains(extraConversions, conversionInfo);
		}

		/**
		 * Types cross combinations are invalid conversions.
		 * 
		 * @param names
		 *            A list of type names.
		 */
		public final void addInvalidConversion(String[] names) {
			addConversion(invalidConversions, names);
		}

		/**
		 * Types cross combinations are extra converions.
		 * 
		 * @param names
		 *            A list of type names.
		 */
		public final void addExtraConversion(String[] names) {
			addConversion(extraConversions, names);
		}

		private final void addConversion(Set<IConversionInfo> conversions,
				String[] names) {
			// Removes duplicate names, then adds both directions of every distinct pair; {A,B,C}
			// adds six entries and a single name adds none.
			List<String> list = new ArrayList<String>(
					new HashSet<String>(Arrays.asList(names)));
			for (int i = 0; i < list.size(); i++) {
				for (int j = i + 1; j < list.size(); j++) {
					String name1 = list.get(i);
					String name2 = list.get(j);
					conversions.add(getConversionInfo(name1, name2));
					conversions.add(getConversionInfo(name2, name1));
				}
			}
		}

		/**
		 * Adds one direction only, unlike addInvalidConversion.
		 */
		public final void addSingleInvalidConversion(String name1, String name2) {
			invalidConversions.add(getConversionInfo(name1, name2));
		}

		public final void addSingleExtraConversion(String name1, String name2) {
			extraConversions.add(getConversionInfo(name1, name2));
		}

		/**
		 * @param availableConversions
		 *            The set of available conversions.
		 * @param info
		 *            The conversion information
		 * @return True if the set contains the conversion or one of the
		 *         equivalent patterns (using the ALL marker) . False otherwise.
		 */
		private final boolean contains(Set<IConversionInfo> availableConversions,
				IConversionInfo info) {
			// Matches the exact pair first, then (name1, ALL) for any target, then (ALL, name2)
			// for any source.
			if (availableConversions.contains(info)) {
				return true;
			}
			// Patterns
			if (availableConversions.contains(getConversionInfo(
					info.getName1(), ALL))) {
				return true;
			}
			// Patterns
			if (availableConversions.contains(getConversionInfo(ALL,
					info.getName2()))) {
				return true;
			}
			return false;
		}

		@Override
		public final Collection<Class<? extends IMFElement>> getPublicTypes(
				IMFRootElement rootElement) {
			// Computed on the first call from that root's model and reused for every later call,
			// whatever root is passed.
			if (allPublicTypes == null) {
				MFFactory factory = MFRegistry.getModelFactory(rootElement
						.getModelId());
				Set<Class<? extends IMFElement>> set = new HashSet<Class<? extends IMFElement>>();
				for (Class<? extends IMFElement> type : factory
						.getPublicTypesByQualifiedName().values()) {
					if (isAvailable(type)) {
						set.add(type);
					}
				}
				// Returned as an unmodifiable view, so callers cannot change the cached set.
				allPublicTypes = Collections.unmodifiableCollection(set);
			}
			return allPublicTypes;
		}

		/**
		 * Called to make available selected types only.
		 * 
		 * @return True for allowed types. False otherwise.
		 */
		protected abstract boolean isAvailable(Class<? extends IMFElement> type);

	}

	/**
	 * Value object for one directed pair of type names, compared by name.
	 */
	private static final class ConversionInfo implements IConversionInfo {

		private final String name1;
		private final String name2;

		private final IConversionInfoFactory conversionInfoFactory;

		private ConversionInfo(String name1, String name2,
				IConversionInfoFactory conversionInfoFactory) {
			// Names are upper-cased, so rule matching ignores case.
			this.name1 = name1.toUpperCase();
			this.name2 = name2.toUpperCase();
			this.conversionInfoFactory = conversionInfoFactory;
		}

		@Override
		public final String getName1() {
			return name1;
		}

		@Override
		public final String getName2() {
			return name2;
		}

		@Override
		public int hashCode() {
			// ("AB","C") and ("A","BC") share a hash, but equals compares the two names separately
			// and tells them apart.
			return (name1 + name2).hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ConversionInfo)) {
				return false;
			}
			ConversionInfo other = (ConversionInfo) obj;
			if (other.name1.equals(name1) && other.name2.equals(name2)) {
				return true;
			}
			return false;
		}

		@Override
		public boolean isInvalidConversion() {
			// Delegates to the owning factory, so the answer reflects the rules present at call
			// time.
			return conversionInfoFactory.isInvalidConversion(this);
		}

		@Override
		public boolean isExtraConversion() {
			return conversionInfoFactory.isExtraConversion(this);
		}

		@Override
		public String toString() {
			return ConversionInfo.class.getSimpleName() + ": " + name1 + "-"
					+ name2 + "\n";
		}

	}

	/**
	 * A directed conversion between two type names and whether the rules forbid or force it.
	 */
	public interface IConversionInfo {

		String getName1();

		String getName2();

		boolean isInvalidConversion();

		boolean isExtraConversion();

	}

	/**
	 * Supplies conversion rules, the candidate public types and the score threshold used by
	 * getAvailableTypesFor.
	 */
	public static interface IConversionInfoFactory {

		IConversionInfo getConversionInfo(String name1, String name2);

		Collection<Class<? extends IMFElement>> getPublicTypes(
				IMFRootElement rootElement);

		float getMinAvarage();

		boolean isInvalidConversion(IConversionInfo conversionInfo);

		boolean isExtraConversion(IConversionInfo conversionInfo);

	}

}
