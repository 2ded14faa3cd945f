/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model.elements;

import jofc2.model.JsonObject;

/**
 * The legend of the chart.
 */
public class Legend extends JsonObject {

	public Legend setVisible(boolean visible) {
		set("visible", Boolean.valueOf(visible));
		return this;
	}
}
