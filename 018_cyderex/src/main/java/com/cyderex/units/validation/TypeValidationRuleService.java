/*
 * Checks that a field's input text can be parsed as a configured type in the form's locale and,
 * for numbers, fits that type's range. The constructor maps byte, short and long to the integer
 * localizer while keeping the exact type for the range check. validate uses the configured pattern
 * or the locale's default one, delocalizes the input, and reports a failure with the type and
 * pattern as message arguments.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.ValueLocalizer;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Validation rule service that checks if the value of the given field can be assigned
 * to the type specified in the validation rule descriptor.
 */
public class TypeValidationRuleService extends
		AbstractFieldValidationRuleService {

	private final String type;

	/**
	 * Localizer key, for example "short" becomes "integer"; other types are used unchanged.
	 */
	private final String genericType;

	/**
	 * Optional; when blank, each call looks up the locale's default pattern.
	 */
	private final String pattern;

	public TypeValidationRuleService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		this.type = DescriptorHelper.getChildValue(descr, "Type", true, this);
		this.pattern = DescriptorHelper
				.getChildValue(descr, "Pattern", false, this);
		this.genericType = "byte".equals(type) || "short".equals(type)
				|| "long".equals(type) ? "integer" : type;
	}

	@Override
	public NextValidationPolicy validate(RTXField field) throws RTXException {
		if (StringUtils.isBlank(field.getInputValue())) {
			return NextValidationPolicy.CONTINUE;
		}

		boolean valid = true;

		Locale loc = field.getForm().getLocale();

		// A local copy, so a default pattern looked up for one locale never overwrites the
		// configured field but can still go into the error message.
		String pattern = this.pattern;
		try {
			RTXLocalizationService loz = getManager().getLocalizationService();
			if (StringUtils.isBlank(pattern)) {
				pattern = loz.getPattern(genericType, loc);
			}

			// Check deserialization
			ValueLocalizer localizer = LocalizationHelper
					.getLocalizer(genericType);
			Object v = localizer.delocalize(field.getInputValue(), loc, pattern);
			
			// A null result or an out-of-range number fails; "300" as byte delocalizes to 300,
			// which checkRange rejects because it is above 127.
			if (v == null || (v instanceof Number && !checkRange((Number) v, type))) {
				valid = false;
			}
		} catch (Throwable t) {
			valid = false;
		}

		if (!valid) {
			// The type "decimal" is reported to the message as "number".
			field.addError(getBundleKey()).arg("type",
					"decimal".equals(type) ? "number" : type).arg("pattern", pattern);
            return NextValidationPolicy.SKIP;
		}
        return NextValidationPolicy.CONTINUE;
	}

	/**
	 * Compares the number as a double against the bounds of the exact type; for short, 40000
	 * exceeds 32767 and fails. Types not listed, such as decimal, always pass.
	 */
	private static boolean checkRange(Number num, String type) {
		double value = num.doubleValue();
		if ("byte".equals(type)) {
			if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
				return false;
			}
		} else if ("short".equals(type)) {
			if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
				return false;
			}
		} else if ("integer".equals(type)) {
			if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
				return false;
			}
		} else if ("long".equals(type)) {
			if (value < Long.MIN_VALUE || value > Long.MAX_VALUE) {
				return false;
			}
		} else if ("float".equals(type)) {
			if (value < -Double.MAX_VALUE || value > Double.MAX_VALUE) {
				return false;
			}
		}
		return true;
	}
}
