/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model.axis;

import jofc2.model.JsonObject;

/**
 * A label of the x axis.
 */
public class Label extends JsonObject {

	public enum Rotation {
		VERTICAL("vertical"), DIAGONAL("diagonal"), HALF_DIAGONAL("half-diagonal"), HORIZONTAL("horizontal");

		private final String text;

		Rotation(String text) {
			this.text = text;
		}

		public String toString() {
			return text;
		}
	}

	public Label(String text) {
		set("text", text);
	}

	public Label setColour(String colour) {
		set("colour", colour);
		return this;
	}

	public Label setSize(Integer size) {
		set("size", size);
		return this;
	}

	public Label setVisible(Boolean visible) {
		set("visible", visible);
		return this;
	}

	public Label setRotation(Rotation rotation) {
		set("rotate", rotation == null ? null : rotation.toString());
		return this;
	}
}
