/*
 * Builds readable labels for selector conditions and selection expressions.
 * getLabelSelectorExpression splits the expression into tokens and looks up each token that is not
 * a reserved word as an element id within the selector. For each condition it finds, it calls
 * retrieveStaticInfos to get the key attribute labels, then getExpandedCondition to build and
 * possibly abbreviate that condition's label. Tokens that resolve to nothing stay as written. The
 * expression's validity is checked separately on the raw value and returned as the second item.
 * Everything is static and keeps no state between calls.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.SelectionExpressionHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Labels of selector conditions and of the selection expressions that combine them: a condition
 * reads as what it compares and its predicate ("Name =", "OID In", "Orders In"), an expression
 * as its conditions' labels joined by its operators.
 */
public final class SelectorExpressionHelper {

	/**
	 * Only static methods are offered, so no instance is ever made.
	 */
	private SelectorExpressionHelper() {
	}

	/**
	 * The entity the condition's selector selects from (the entity of the closest ancestor that
	 * names one) and the labels of its key attributes, separated by ", ".
	 */
	public static Pair<IEntity, String> retrieveStaticInfos(IMFElement condition, IWebMLElementLabelProvider labelProvider) {
		IEntity entity = null;
		// Walks from the condition itself up to the root and stops at the first element whose
		// @entity resolves to an IEntity. An id that resolves to something else is skipped, and
		// the search goes on with the parent.
		for (IMFElement e = condition; e != null && entity == null; e = e.getParentElement()) {
			String entityId = e.valueOf("@entity");
			if (!StringUtils.isEmpty(entityId) && e.getElementById(entityId) instanceof IEntity) {
				entity = (IEntity) e.getElementById(entityId);
			}
		}
		// Without an entity the list stays empty, so the pair is (null, ""). With keys labelled
		// OID and Code the second item is "OID, Code".
		List<String> keyLabels = new ArrayList<String>();
		if (entity != null) {
			for (IAttribute key : DataModelHelper.getKeyAttributes(entity)) {
				keyLabels.add(labelProvider.getText(key));
			}
		}
		return new Pair<IEntity, String>(entity, StringUtils.join(keyLabels, ", "));
	}

	/**
	 * The label of a condition: the key attributes (key condition), the attributes (attributes
	 * condition) or the role path (relationship role condition), then its predicate; null for
	 * other elements. Abbreviated to the width when it is at least 4.
	 */
	public static String getExpandedCondition(IMFElement condition, String keyAttrLabel, int abbreviateWidth,
			IWebMLElementLabelProvider labelProvider) {
		String name = condition.getQName().getName();
		String predicate = condition.valueOf("@predicate");
		String text;
		if ("KeyCondition".equals(name)) {
			// defaultString turns a null key label into "", which leaves a leading space that the
			// trim below removes.
			text = StringUtils.defaultString(keyAttrLabel) + " " + getInPredicateLabel(predicate);
		} else if ("AttributesCondition".equals(name)) {
			// Ids are split on spaces and their labels joined with ", ", so "a1 a2" reads "Name,
			// Surname =". An empty predicate counts as "eq" before it is mapped to its figure.
			text = getLabels(condition, condition.valueOf("@attributes"), " ", ", ", labelProvider) + " "
					+ getLabel(ISelector.ATTR_PREDICATE_VALUES, ISelector.ATTR_PREDICATE_FIGURE_VALUES,
							StringUtils.defaultIfEmpty(predicate, "eq"));
		} else if ("RelationshipRoleCondition".equals(name)) {
			// A role path such as "r1.r2" is split on "." and rejoined with ".", giving
			// "Orders.Items In".
			text = getLabels(condition, condition.valueOf("@role"), ".", ".", labelProvider) + " "
					+ getInPredicateLabel(predicate);
		} else {
			// Returning null makes getLabelSelectorExpression fall back to the raw token.
			return null;
		}
		text = text.trim();
		// StringUtils.abbreviate throws for widths below 4, so smaller widths leave the text
		// whole. With width 10, "Name, Surname =" (15 chars) becomes "Name, S...".
		return abbreviateWidth >= 4 ? StringUtils.abbreviate(text, abbreviateWidth) : text;
	}

	private static String getInPredicateLabel(String predicate) {
		// An empty predicate counts as "in" before it is mapped to its label.
		return getLabel(ISelector.IN_PREDICATE_VALUES, ISelector.IN_PREDICATE_LABELS, StringUtils.defaultIfEmpty(predicate, "in"));
	}

	private static String getLabel(String[] values, String[] labels, String value) {
		// The two arrays are read as parallel: the label sits at the value's index. A value that
		// is not listed is shown as it is.
		int index = ArrayUtils.indexOf(values, value);
		return index >= 0 ? labels[index] : value;
	}

	/** The labels of the ids in the value (an id without element keeps its id). */
	private static String getLabels(IMFElement context, String ids, String separators, String joiner,
			IWebMLElementLabelProvider labelProvider) {
		List<String> labels = new ArrayList<String>();
		// Each character of separators acts as a delimiter, and empty pieces between adjacent
		// separators are dropped.
		for (String id : StringUtils.split(ids, separators)) {
			IMFElement element = context.getElementById(id);
			labels.add(element != null ? labelProvider.getText(element) : id);
		}
		return StringUtils.join(labels, joiner);
	}

	/**
	 * The label of a selector's expression (first) and, if the expression refers to conditions the
	 * selector does not have or is not well formed, the error (second; else null). Each condition
	 * id is replaced by the condition's label; operators, brackets and IFNULLTRUE/IFNULLFALSE stay.
	 */
	public static Pair<String, String> getLabelSelectorExpression(IMFElement selector, String xmlAttrValue,
			int abbreviateWidth, IWebMLElementLabelProvider labelProvider) {
		// A blank expression gives an empty label and no error; validation is not run for it.
		if (StringUtils.isBlank(xmlAttrValue)) {
			return new Pair<String, String>("", null);
		}
		List<String> labels = new ArrayList<String>();
		for (String token : SelectionExpressionHelper.tokenize(xmlAttrValue)) {
			// Operators and other reserved words are never looked up as ids.
			IMFElement condition = SelectionExpressionHelper.isReservedWord(token) ? null : selector.getElementById(token);
			String label = null;
			if (condition != null) {
				// Key labels are computed for every occurrence, so a condition named twice in the
				// expression is resolved twice.
				label = getExpandedCondition(condition, retrieveStaticInfos(condition, labelProvider).second,
						abbreviateWidth, labelProvider);
			}
			labels.add(label != null ? label : token);
		}
		// Tokens are joined with single spaces, then the spaces just inside brackets are dropped.
		// For example "(", "Name =", "AND", "OID In", ")" becomes "(Name = AND OID In)".
		String label = StringUtils.replace(StringUtils.replace(StringUtils.join(labels, " "), "( ", "("), " )", ")");
		// Validity is judged on the raw attribute value, independently of how the label was built.
		String error = SelectionExpressionHelper.isValidExpression(selector, xmlAttrValue) ? null
				: "Invalid selection expression: " + xmlAttrValue;
		return new Pair<String, String>(label, error);
	}
}
