/*
 * Adds no members; all behaviour comes from AbstractConditionPropertySection.
 */
package com.cyderex.ide.ui.properties;

public class PageConditionPropertySection extends AbstractConditionPropertySection
{
}
