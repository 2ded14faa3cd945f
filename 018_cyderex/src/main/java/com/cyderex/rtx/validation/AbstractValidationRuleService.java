/*
 * Derives a rule's target element, type name and message key from its descriptor, falling back to
 * the rule id and the class name when attributes are missing.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

/**
 * What field and unit validation rules share, read from the rule's descriptor:
 *
 * <pre>
 * &lt;Rule class="..." element="email" type="EMailValidation"&gt;
 *   &lt;ErrorMessageKey&gt;error.email&lt;/ErrorMessageKey&gt;   (optional)
 *   ...settings of the rule...
 * &lt;/Rule&gt;
 * </pre>
 */
abstract class AbstractValidationRuleService extends AbstractService {

	/**
	 * Package-private, so only the field and unit bases in this package can extend it directly.
	 */
	AbstractValidationRuleService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/** The field (or unit) the rule is on: attribute "element", else the rule id. */
	public String getElementId() {
		String e = getDescriptor() == null ? null : getDescriptor().attributeValue("element");
		return e != null ? e : getId();
	}

	/** The kind of rule, prefix of its default message keys: attribute "type", else the class name without "RuleService". */
	public String getTypeName() {
		String t = getDescriptor() == null ? null : getDescriptor().attributeValue("type");
		if (t != null) {
			return t;
		}
		// Example: a class named EMailValidationRuleService yields "EMailValidation"; a name
		// without the suffix is returned whole.
		String n = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
		return n.endsWith("RuleService") ? n.substring(0, n.length() - "RuleService".length()) : n;
	}

	public boolean hasCustomErrorMessage() {
		// A present but empty ErrorMessageKey element still counts as custom, giving an empty
		// bundle key.
		return getDescriptor() != null && getDescriptor().elementTextTrim("ErrorMessageKey") != null;
	}

	/** The message key of the rule's errors: the custom key, else the type name. */
	public String getBundleKey() {
		return hasCustomErrorMessage() ? getDescriptor().elementTextTrim("ErrorMessageKey") : getTypeName();
	}
}
