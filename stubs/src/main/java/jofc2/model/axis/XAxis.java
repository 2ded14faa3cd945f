/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model.axis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jofc2.model.JsonObject;

/**
 * The x axis, with its labels.
 */
public class XAxis extends Axis {

	private static class Labels extends JsonObject {
		final List<Label> labels = new ArrayList<Label>();

		Labels() {
			set("labels", labels);
		}
	}

	public XAxis setTickHeight(Integer height) {
		set("tick-height", height);
		return this;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public XAxis addLabels(Collection labels) {
		Labels l = (Labels) get("labels");
		if (l == null) {
			l = new Labels();
			set("labels", l);
		}
		l.labels.addAll(labels);
		return this;
	}
}
