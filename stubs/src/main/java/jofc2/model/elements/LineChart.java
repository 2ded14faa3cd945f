/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model.elements;

/**
 * A line series: plain, with dots, or with hollow dots.
 */
public class LineChart extends Element {

	public enum Style {
		NORMAL("line"), DOT("line_dot"), HOLLOW("line_hollow");

		private final String type;

		Style(String type) {
			this.type = type;
		}
	}

	public LineChart() {
		this(Style.NORMAL);
	}

	public LineChart(Style style) {
		super(style.type);
	}

	protected LineChart(String type) {
		super(type);
	}

	public LineChart setWidth(Integer width) {
		set("width", width);
		return this;
	}

	public LineChart setDotSize(Integer size) {
		set("dot-size", size);
		return this;
	}

	public LineChart setHaloSize(Integer size) {
		set("halo-size", size);
		return this;
	}
}
