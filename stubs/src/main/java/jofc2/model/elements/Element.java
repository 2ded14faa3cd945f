/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model.elements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jofc2.model.JsonObject;

/**
 * A data series of the chart; "type" names its kind.
 */
public abstract class Element extends JsonObject {

	private final List<Object> values = new ArrayList<Object>();

	protected Element(String type) {
		set("type", type);
		set("values", values);
	}

	public Element setText(String text) {
		set("text", text);
		return this;
	}

	public Element setColour(String colour) {
		set("colour", colour);
		return this;
	}

	public Element setTooltip(String tooltip) {
		set("tip", tooltip);
		return this;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public Element addValues(Collection values) {
		this.values.addAll(values);
		return this;
	}

	protected void addValue(Object value) {
		values.add(value);
	}
}
