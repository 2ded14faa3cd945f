/*
 * Builds a Perl5-style match expression once from the descriptor, then tests each non-blank input
 * against it with Jakarta ORO's Perl5Util. Blank input passes. A failed match adds the rule's
 * bundle key to the field and returns SKIP.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;

import org.apache.commons.lang.StringUtils;
import org.apache.oro.text.perl.Perl5Util;
import org.dom4j.Element;

/**
 * Validation Rule that checks if the value of the given field matches the specified regular expression.
 */
public class RegularExpressionValidationRuleService extends
		AbstractFieldValidationRuleService {

	private final String regexp;
	
    public RegularExpressionValidationRuleService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
		// Perl5Util.match takes the delimited form "/pattern/flags", so Regex "[0-9]+" with
		// IgnoreCase "true" becomes "/[0-9]+/i".
		StringBuffer rex = new StringBuffer("/");
		rex.append(DescriptorHelper.getChildValue(descr, "Regex", true, this));
		rex.append("/");
		// Only the exact string "true" turns on case-insensitive matching.
		if ("true".equals(DescriptorHelper.getChildValue(descr, "IgnoreCase", false, this))) {
			rex.append("i");
		}
		regexp = rex.toString();
    }

	@Override
	public NextValidationPolicy validate(RTXField field) throws RTXException {
		if (getLog().isDebugEnabled()) {
			logDebug("Regular Expression: ".concat(regexp));
		}

		String value = BeanHelper.asString(field.getInputValue());
		if (StringUtils.isBlank(value)) {
			return NextValidationPolicy.CONTINUE;
		}

		Perl5Util matcher = new Perl5Util();
		// As with Perl's m//, a match anywhere in the value succeeds unless the expression itself
		// uses the ^ and $ anchors.
		if (!matcher.match(regexp, value)) {
			field.addError(getBundleKey());
            return NextValidationPolicy.SKIP;
		}
        return NextValidationPolicy.CONTINUE;
	}

}
