/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model.axis;

/**
 * The y axis.
 */
public class YAxis extends Axis {

	public YAxis setTickLength(Integer length) {
		set("tick-length", length);
		return this;
	}
}
