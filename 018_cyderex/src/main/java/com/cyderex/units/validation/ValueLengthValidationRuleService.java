package com.cyderex.units.validation;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.upload.FormFile;
import org.dom4j.Element;

/**
 * Checks the length of the value of the given field using the specified comparison predicate.
 * 
 * Comparison predicates may be:
 * <dl>
 * <dt>neq</dt>
 * <dd>The value length is different from the specified test value.</dd>
 * <dt>eq</dt>
 * <dd>The value length is equal to the specified test value.</dd>
 * <dt>min</dt>
 * <dd>The value length is greater than or equal the specified test value.</dd>
 * <dt>max</dt>
 * <dd>The value length is less than or equal to the specified test value.</dd>
 * </dl>
 *
 */
public class ValueLengthValidationRuleService extends
		AbstractFieldValidationRuleService {

	private final String predicate;
	
	private final int length;

    public ValueLengthValidationRuleService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		predicate = DescriptorHelper.getChildValue(descr, "Predicate", true, this);
		String value = DescriptorHelper.getChildValue(descr, "Value", true, this);
		// Value must parse as an int. Otherwise the rule cannot be constructed.
		try {
			length = Integer.parseInt(value);
		} catch (Exception e) {
			throw new RTXException("Invalid min length validation value '" + value + "'", e);
		}
    }

	@Override
	public NextValidationPolicy validate(RTXField field) throws RTXException {
		if (getLog().isDebugEnabled()) {
			logDebug("Length Validation: ".concat(predicate).concat(" ").concat(Integer.toString(length)));
		}

		long valueLength = 0;
		Object value = field.getValue();
		// Uploads are measured in bytes, from the file size or BLOB length. Other values use the
		// character count of the raw input, with null counting as 0.
		if (value instanceof FormFile) {
			valueLength = ((FormFile) value).getFileSize();
		} else if (value instanceof RTXBLOBData) {
		    valueLength = ((RTXBLOBData)value).getLength();
		} else {
			// Blank input is not skipped: "" has length 0, so "min" 1 fails and "eq" 0 passes.
			valueLength = StringUtils.defaultString(field.getInputValue()).length();
		}															 

		// An unrecognised predicate leaves this true, so the check always passes.
		boolean validationOk = true;
		if ("eq".equals(predicate)) {
			validationOk = valueLength == length;
		} else if ("neq".equals(predicate)) {
			validationOk = valueLength != length;
		} else if ("min".equals(predicate)) {
			validationOk = valueLength >= length;
		} else if ("max".equals(predicate)) {
			validationOk = valueLength <= length;
		}

		if (!validationOk) {
            // Without a custom message, the key is the type name plus the predicate. For example,
            // "hello world" under "max" 10 fails with valueLength 11 and length 10.
            String bundleKey = hasCustomErrorMessage() ? getBundleKey() : getTypeName() + "." + predicate;
			field.addError(bundleKey).
			        arg("valueLength", valueLength).
			        arg("length", length);
            return NextValidationPolicy.SKIP;
		}
        return NextValidationPolicy.CONTINUE;
	}

}
