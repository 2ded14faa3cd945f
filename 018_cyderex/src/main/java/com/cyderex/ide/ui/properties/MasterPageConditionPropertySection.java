/*
 * Condition tab for master pages; everything comes from AbstractConditionPropertySection.
 */
package com.cyderex.ide.ui.properties;

public class MasterPageConditionPropertySection extends AbstractConditionPropertySection{

	public MasterPageConditionPropertySection(){
	}
}
