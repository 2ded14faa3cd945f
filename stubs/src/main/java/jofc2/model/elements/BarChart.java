/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model.elements;

/**
 * A bar series: flat, glass or 3D bars.
 */
public class BarChart extends Element {

	public enum Style {
		NORMAL("bar"), GLASS("bar_glass"), THREED("bar_3d");

		private final String type;

		Style(String type) {
			this.type = type;
		}
	}

	public BarChart(Style style) {
		super(style.type);
	}
}
