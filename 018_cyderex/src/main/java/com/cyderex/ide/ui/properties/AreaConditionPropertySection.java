/*
 * Concrete condition section that inherits all of AbstractConditionPropertySection's behaviour
 * unchanged.
 */
package com.cyderex.ide.ui.properties;

public class AreaConditionPropertySection extends AbstractConditionPropertySection {
	public AreaConditionPropertySection() {
	}
}
