/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model.axis;

import jofc2.model.JsonObject;

/**
 * What the x and y axes share.
 */
public abstract class Axis extends JsonObject {

	public Axis setStroke(Integer stroke) {
		set("stroke", stroke);
		return this;
	}

	public Axis setColour(String colour) {
		set("colour", colour);
		return this;
	}

	public Axis setGridColour(String colour) {
		set("grid-colour", colour);
		return this;
	}

	public Axis setSteps(Number steps) {
		set("steps", steps);
		return this;
	}

	public Axis setOffset(Boolean offset) {
		set("offset", offset);
		return this;
	}

	public Axis setMin(Number min) {
		set("min", min);
		return this;
	}

	public Axis setMax(Number max) {
		set("max", max);
		return this;
	}
}
