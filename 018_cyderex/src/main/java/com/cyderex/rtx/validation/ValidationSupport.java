/*
 * Parses a unit's Validation element once into field rule ids, visibility conditions, unit rule
 * ids and skip links, then answers the form processing's questions from them. Rule ids are kept as
 * text and resolved to services through the manager each time rules are asked for. A unit with no
 * descriptor or no Validation element gets no rules, all fields visible and no skip links.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * The validation of a form unit, read from the "Validation" child of the unit's descriptor:
 *
 * <pre>
 * &lt;Validation&gt;
 *   &lt;Field id="email" visibleIf="unit3.showEmail"&gt;&lt;Rule&gt;vr1&lt;/Rule&gt;&lt;Rule&gt;vr2&lt;/Rule&gt;&lt;/Field&gt;
 *   &lt;Rule&gt;vr5&lt;/Rule&gt;
 *   &lt;SkipLink&gt;ln4&lt;/SkipLink&gt;
 * &lt;/Validation&gt;
 * </pre>
 *
 * A Rule names a validation rule service; those in a Field check that field, in their order,
 * the others check the whole unit. Submitting through a SkipLink validates nothing. A field
 * with "visibleIf" is shown, and so checked, only when that form context value is true.
 */
public class ValidationSupport {

	private final RTXFormUnitService unitService;

	/**
	 * Field id to its list of rule ids, in descriptor order.
	 */
	private final Map fieldRules = new HashMap();

	/**
	 * Field id to the form context key that shows it.
	 */
	private final Map visibleIf = new HashMap();

	private final List unitRules = new ArrayList();

	private final Set skipLinks = new LinkedHashSet();

	public ValidationSupport(RTXFormUnitService unitService) {
		this.unitService = unitService;
		// Only an AbstractService exposes a descriptor; any other unit service is treated as
		// having no Validation element.
		Element descr = unitService instanceof AbstractService ? ((AbstractService) unitService).getDescriptor() : null;
		Element v = descr == null ? null : descr.element("Validation");
		if (v == null) {
			return;
		}
		for (Iterator it = v.elements("Field").iterator(); it.hasNext();) {
			Element f = (Element) it.next();
			// A repeated Field id keeps only the last element's rules.
			fieldRules.put(f.attributeValue("id"), texts(f.elements("Rule")));
			if (f.attributeValue("visibleIf") != null) {
				visibleIf.put(f.attributeValue("id"), f.attributeValue("visibleIf"));
			}
		}
		unitRules.addAll(texts(v.elements("Rule")));
		skipLinks.addAll(texts(v.elements("SkipLink")));
	}

	private static List texts(List elements) {
		List l = new ArrayList();
		for (Iterator it = elements.iterator(); it.hasNext();) {
			l.add(((Element) it.next()).getTextTrim());
		}
		return l;
	}

	private List services(List ids) throws RTXException {
		List l = new ArrayList();
		for (Iterator it = ids.iterator(); it.hasNext();) {
			// Each call resolves the ids anew and returns the services in the listed order.
			l.add(unitService.getManager().getService((String) it.next()));
		}
		return l;
	}

	/** The form context values that decide the visibility of fields. */
	public Set getInputParameterNames() {
		return new LinkedHashSet(visibleIf.values());
	}

	public boolean isFieldVisible(RTXField field, Map formContext) {
		String key = (String) visibleIf.get(field.getId());
		// Example: with visibleIf "unit3.showEmail", the field is visible only if that context
		// value reads as the text "true"; fields without visibleIf are always visible.
		return key == null || "true".equals(BeanHelper.asString(formContext.get(key)));
	}

	public boolean isFieldValidationEnabled(RTXField field, String linkId) {
		// Only the link decides and the field is not read, so a skip link turns off either all
		// field checks of the unit or none.
		return !skipLinks.contains(linkId);
	}

	public boolean isUnitValidationEnabled(RTXForm form, String linkId) {
		return !skipLinks.contains(linkId);
	}

	public List getFieldValidationRules(RTXField field) throws RTXException {
		List ids = (List) fieldRules.get(field.getId());
		// A field with no Field entry gets an empty list that cannot be modified.
		return ids == null ? Collections.EMPTY_LIST : services(ids);
	}

	public List getUnitValidationRules() throws RTXException {
		return services(unitRules);
	}

	public void dispose() {
		// Visibility conditions and skip links are kept.
		fieldRules.clear();
		unitRules.clear();
	}
}
