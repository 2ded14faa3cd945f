/*
 * Adapts one unit field, bound to a bean property named by its id, for validation rules. Raw input
 * is read from sibling properties named by the id plus a suffix such as "_locale", "_clear" or
 * "_preload". Localized text is converted once to its canonical form and written back to the id
 * property. Errors are recorded on the form. Two flags track whether conversion has been attempted
 * and whether any error was added.
 */
package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.ValueLocalizer;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXFieldContainer;
import com.cyderex.rtx.validation.RTXFieldValidationRuleService;
import com.cyderex.rtx.validation.RTXFormElement;
import com.cyderex.rtx.validation.RTXNestedFormBean;
import com.cyderex.rtx.validation.TypeValidationException;
import com.cyderex.rtx.validation.ValidationError;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * 
 * An instance of this class represent a form field of a generic type having a String input value
 * 
 */
class RTXFieldImpl extends RTXFormElementImpl implements RTXField {

	private static final Log LOG = LogFactory.getLog(RTXField.class);

	private final RTXFormUnitField field;

	private final Object bean;

	/**
	 * Set in the finally block of delocalize even when conversion fails, so each instance attempts
	 * conversion at most once.
	 */
	private boolean valueDelocalized = false;

	private boolean validationFailed = false;

	RTXFieldImpl(Object bean, RTXFormUnitField field, ValidationContext validationCtx) {
		super(field.getId(), bean, validationCtx);
		this.bean = bean;
		this.field = field;
	}

	public RTXFormUnitService getUnitService() {
		return field.getUnitService();
	}

	public String getName() {
		return field.getName();
	}

	/**
	 * For a blob, a "_clear" flag of "1" or a true-like value gives null, and a blank value falls
	 * back to the "_preload" path trimmed after its last slash, so "docs/a/report.pdf" yields
	 * "report.pdf". For a localized field, the user's text is read from "<id>_locale".
	 */
	public String getInputValue() throws RTXException {
		if (bean == null) {
			return null;
		}
		String value = null;
		if ("blob".equals(field.getType())) {
			String clearValue = BeanHelper.asString(getFieldValue("_clear"));
			if ("1".equals(clearValue) || BooleanUtils.toBoolean(clearValue))
				return null;
			value = BeanHelper.asString(getFieldValue(null));
			if (StringUtils.isBlank(value)) {
				String preload = BeanHelper.asString(getFieldValue("_preload"));
				if (!StringUtils.isBlank(preload) && preload.indexOf("/") >= 0)
					preload = StringUtils.substringAfterLast(preload, "/");
				return preload;
			}
		} else {
			value = BeanHelper.asString(getFieldValue(field.isLocalized() ? "_locale" : null));
		}
		return value;
	}

	public String[] getInputValues() throws RTXException {
		if (bean == null) {
			return null;
		}
		// A blob is treated as a single value, so its input is wrapped in a one-element array.
		if ("blob".equals(field.getType()))
			return new String[] {getInputValue()};
		return BeanHelper.asStringArray(getFieldValue(field.isLocalized() ? "_locale" : null));
	}

	public Object getValue() throws RTXException {
		if (bean == null) {
			return null;
		}
		if ("blob".equals(field.getType()))
			return getFieldValue(null);
		// Delocalizing first makes the id property hold canonical text, which is then typed by the
		// field's generic type. A blob is returned untyped.
		delocalize(false);
		return LocalizationHelper.getTypedValue(getRealType(), BeanHelper.asString(getFieldValue(null)));
	}

	public Object[] getValues() throws RTXException {
		if (bean == null) {
			return null;
		}
		delocalize(false);
		Object[] objValues = BeanHelper.asObjectArray(getFieldValue(null));
		Object[] typedValues = new Object[objValues.length];
		// Blob entries are copied untyped, while all other entries are converted one by one to the
		// generic type.
		if ("blob".equals(field.getType())) {
			System.arraycopy(objValues, 0, typedValues, 0, objValues.length);
		} else {
			for (int i = 0; i < typedValues.length; ++i) {
				typedValues[i] = LocalizationHelper.getTypedValue(getRealType(), BeanHelper.asString(objValues[i]));
			}
		}
		return typedValues;
	}

	/**
	 * Marks the field invalid, keys the error by getErrorKey, adds the raw input, unit and field
	 * names as arguments, and appends the error to the form's list; the cast relies on getForm
	 * returning an RTXFormImpl.
	 */
	public ValidationError addError(String bundleKey) throws RTXException {
		validationFailed = true;
		ValidationError error = new ValidationError(bundleKey);
		error.errorKey(getErrorKey());
		error.formElement(this);
		error.arg("fieldValue", getInputValue());
		error.arg("unitName", getUnitService().getName());
		error.arg("fieldName", getName());
		((RTXFormImpl) getForm()).addError(error);
		if (LOG.isDebugEnabled())
			LOG.debug(LogHelper.getQualifier() + "Validation Error: " + error);
		return error;
	}

	public boolean isValid() {
		return !validationFailed;
	}

	public NextValidationPolicy validateFor(RTXFieldValidationRuleService validationRule) throws RTXException {
		try {
			// The rule id sits on the thread-local service stack only for the duration of the
			// rule, and the finally block pops it even when the rule throws.
			ThreadLocalContext.pushService(validationRule.getId());
			if (LOG.isDebugEnabled()) {
				String logQualifier = LogHelper.getQualifier();
				LOG.debug(logQualifier + "Validation Rule: " + validationRule.getClass().getName() + "[name:"
				    + validationRule.getName() + "][id:" + validationRule.getId() + "]");
				LOG.debug(logQualifier + "Validating Field: " + this);
			}
			NextValidationPolicy nextValidationPolicy = validationRule.validate(this);
			if (LOG.isDebugEnabled()) {
				LOG.debug(LogHelper.getQualifier() + "NextValidationPolicy: " + nextValidationPolicy);
			}
			return nextValidationPolicy;
		} finally {
			ThreadLocalContext.popService();
		}
	}

	public void delocalize(boolean silent) throws RTXException {
		// Non-localized fields and fields already attempted return at once, so repeated calls from
		// the validator and from getValue are cheap.
		if (valueDelocalized || !field.isLocalized())
			return;
		try {
			Object objValue = null;
			try {
				// Reads "<id>_locale", falling back to the plain id property when that is null or
				// cannot be read; if both reads fail, the locale read's error is rethrown.
				objValue = getFieldValue("_locale");
				if (objValue == null)
					objValue = getFieldValue(null);
			} catch (Exception localeError) {
				try {
					objValue = getFieldValue(null);
				} catch (Exception e) {
					throw localeError;
				}
			}
			Object typedValue = null;
			if (objValue != null) {
				String pattern = validationCtx.i18nService.getPattern(field.getType(), validationCtx.locale);
				ValueLocalizer valueLocalizer = LocalizationHelper.getLocalizer(getRealType());
				if (objValue.getClass().isArray()) {
					Object[] values = BeanHelper.asStringArray(objValue);
					// Blank entries are kept as they are, and an empty array leaves typedValue
					// null, so null is written back.
					if (!ArrayUtils.isEmpty(values)) {
						for (int i = 0; i < values.length; ++i) {
							if (!StringUtils.isBlank((String) values[i]))
								values[i] = BeanHelper.asString(valueLocalizer.delocalize((String) values[i],
								    validationCtx.locale, pattern));
						}
						typedValue = values;
					}
				} else {
					typedValue = BeanHelper.asString(objValue);
					if (!StringUtils.isBlank((String) typedValue))
						typedValue = BeanHelper.asString(valueLocalizer.delocalize((String) typedValue,
						    validationCtx.locale, pattern));
				}
			}
			// When no value was found, null is written to the id property.
			setValue(typedValue);
		} catch (Throwable t) {
			// A non-silent failure records an error whose bundle key is the capitalized type name
			// plus "Validation", so a type name of "number" gives "NumberValidation", with the
			// expected pattern as an argument.
			if (!silent) {
				String typeName = StringUtils.capitalize(validationCtx.i18nService.getTypeName(field.getType()));
				addError(typeName + "Validation").arg("pattern",
				    validationCtx.i18nService.getPattern(field.getType(), validationCtx.locale));
				throw new TypeValidationException("Unable to delocalize field '" + field.getId() + "'", t);
			}
		} finally {
			valueDelocalized = true;
		}
		return;
	}

	/**
	 * Maps the declared field type to the generic type that picks both the localizer and the
	 * conversion to a typed value.
	 */
	private String getRealType() {
		return validationCtx.i18nService.getGenericType(field.getType());
	}

	public void setValue(Object value) throws RTXException {
		try {
			if (bean instanceof RTXNestedFormBean) {
				((RTXNestedFormBean) bean).setValue(this.getId(), value);
			} else {
				PropertyUtils.setProperty(bean, this.getId(), value);
			}
		} catch (Exception e) {
			throw new RTXException("Unable to set property '" + getId() + "' for field " + getId(), e);
		}
	}

	/**
	 * A null suffix reads the id property itself; the id "price" with the suffix "_locale" reads
	 * "price_locale".
	 */
	private Object getFieldValue(String fieldNameSuffix) throws RTXException {
		String propName = getId() + StringUtils.defaultString(fieldNameSuffix);
		try {
			if (bean instanceof RTXNestedFormBean) {
				return ((RTXNestedFormBean) bean).getValue(propName);
			}
			return PropertyUtils.getProperty(bean, propName);
		} catch (Exception e) {
			throw new RTXException("Unable to get property '" + propName + "' for field " + getId(), e);
		}
	}

	/**
	 * A localized field's key ends in "_locale"; a field in a list row is keyed through its unit,
	 * so the field "qty" in row 2 of unit "orders" gives "orders[2].value(qty_locale)". The row
	 * index comes from indexOf, which gives -1 for a container that is not found in the list.
	 */
	private String getErrorKey() {
		String key = getId();
		if (field.isLocalized())
			key += "_locale";
		if (field.getIndexedListProperty() != null) {
			RTXFormElement formElement = getParentFormElement().getParentFormElement();
			if (formElement instanceof RTXFieldContainerListImpl) {
				RTXFieldContainer fieldContanier = (RTXFieldContainer) getParentFormElement();
				key = field.getUnitService().getId() + "[" + ((RTXFieldContainerListImpl) formElement).indexOf(fieldContanier)
				    + "].value(" + key + ")";
			}
		}
		return key;
	}

	public String toString() {
		String inputValue = null;
		try {
			// Read failures are swallowed so that logging a field never throws; the input value
			// then shows as null.
			inputValue = getInputValue();
		} catch (Exception e) {}
		return getName() + "[id:" + getId() + "][inputValue:" + inputValue + "]";
	}
}
