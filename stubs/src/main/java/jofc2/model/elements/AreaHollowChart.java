/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model.elements;

/**
 * A line series with the area below it filled.
 */
public class AreaHollowChart extends LineChart {

	public AreaHollowChart() {
		super("area_hollow");
	}
}
