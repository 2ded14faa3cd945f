/*
 * Condition section that adds nothing to its abstract parent.
 */
package com.cyderex.ide.ui.properties;

public class WebModelConditionPropertySection extends
        AbstractConditionPropertySection {
    // do nothing
}
