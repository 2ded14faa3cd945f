package com.cyderex.ide.components.ui.editors.validation;

import org.eclipse.ui.editors.text.TextEditor;

/**
 * The editor of a validation rule's descriptor (ValidationRule.xml): its text. A goto marker of
 * the components model (ComponentsCore.newGotoMarker) shows the descriptor from its first line.
 */
public class ValidationRuleEditor extends TextEditor {
}
