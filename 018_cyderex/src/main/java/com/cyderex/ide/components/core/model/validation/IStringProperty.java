/*
 * A string-valued validation property that can also carry the text of a proposals script.
 */
package com.cyderex.ide.components.core.model.validation;

/**
 * A string property of a validation rule.
 */
public interface IStringProperty extends IValidationProperty {

	String getProposalsScriptText();
}
