/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jofc2.model.axis.XAxis;
import jofc2.model.axis.YAxis;
import jofc2.model.elements.Element;
import jofc2.model.elements.Legend;

/**
 * The chart; toString() gives its Open Flash Chart 2 JSON.
 */
public class Chart extends JsonObject {

	private final List<Element> elements = new ArrayList<Element>();

	public Chart() {
		set("title", null);
		set("elements", elements);
	}

	public Chart setTitle(Text title) {
		set("title", title);
		return this;
	}

	public Chart addElements(Element... e) {
		elements.addAll(Arrays.asList(e));
		return this;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public Chart addElements(Collection e) {
		elements.addAll(e);
		return this;
	}

	public Chart setXAxis(XAxis axis) {
		set("x_axis", axis);
		return this;
	}

	public Chart setYAxis(YAxis axis) {
		set("y_axis", axis);
		return this;
	}

	public Chart setBackgroundColour(String colour) {
		set("bg_colour", colour);
		return this;
	}

	public Chart setLegend(Legend legend) {
		set("legend", legend);
		return this;
	}
}
