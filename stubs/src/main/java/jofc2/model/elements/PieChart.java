/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model.elements;

import java.util.ArrayList;
import java.util.Collection;

import jofc2.model.JsonObject;

/**
 * A pie: its slices, their colours, animation and tool tip.
 */
public class PieChart extends Element {

	public static class Slice extends JsonObject {
		public Slice(Number value, String label) {
			set("value", value);
			set("label", label);
		}

		public Slice setText(String text) {
			set("text", text);
			return this;
		}
	}

	public PieChart() {
		super("pie");
	}

	public PieChart addSlices(Slice... slices) {
		for (int i = 0; i < slices.length; i++) {
			addValue(slices[i]);
		}
		return this;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public PieChart setColours(Collection colours) {
		set("colours", new ArrayList(colours));
		return this;
	}

	public PieChart setAnimate(boolean animate) {
		set("animate", Boolean.valueOf(animate));
		return this;
	}
}
