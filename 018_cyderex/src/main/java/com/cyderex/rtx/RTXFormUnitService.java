/*
 * Form unit contract: it lists its fields and validation, and has hooks on the form bean. One hook
 * localizes the fields for a locale; two others act after population and reset fields, both given
 * the submitted parameters and the link id. Failures come out as RTXException, and logError
 * reports a problem without throwing.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.validation.ValidationSupport;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A unit that shows a form: its fields, their validation, and the steps around the
 * population of the form bean.
 */
public interface RTXFormUnitService extends RTXService {

	List getFields();

	/** The value a link takes from the field of the submitted form (properties of the form bean). */
	Object getFieldValue(Map formProperties, String fieldName) throws RTXException;

	ValidationSupport getValidationSupport();

	void localizeFields(Object formBean, Locale locale, Map pageContext) throws RTXException;

	void postPopulate(Object formBean, Map formParameters, String linkId) throws RTXException;

	void resetFormFields(Object formBean, Map formParameters, String linkId) throws RTXException;

	void logError(String message, Throwable t);
}
