/*
 * Adds no members; all behaviour comes from AbstractModulePropertySection.
 */
package com.cyderex.ide.ui.properties;

public class OperationModulePropertySection extends AbstractModulePropertySection
{
}
