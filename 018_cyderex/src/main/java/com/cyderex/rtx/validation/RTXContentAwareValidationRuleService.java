/*
 * Lets a rule write extra content into the page context, with the session context available.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

import java.util.Map;

/**
 * A validation rule that also shows something in the page (a captcha image), computed with
 * the page.
 */
public interface RTXContentAwareValidationRuleService {

	void computeContent(Map pageContext, Map sessionContext) throws RTXException;
}
