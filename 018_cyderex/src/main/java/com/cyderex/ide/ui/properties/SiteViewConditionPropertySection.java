/*
 * Uses the inherited condition section behaviour unchanged and adds no members.
 */
package com.cyderex.ide.ui.properties;

public class SiteViewConditionPropertySection extends AbstractConditionPropertySection {

}
