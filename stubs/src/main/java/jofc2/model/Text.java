/*
 * Stand-in for jofc2 (Java library for Open Flash Chart 2, jofc2.sourceforge.net), which no Maven registry serves:
 * the chart model that 018's com.cyderex.ofc2.tag.*FlashChartTag classes build, and its JSON (Chart.toString()).
 * Only the members those tags call.
 */
package jofc2.model;

/**
 * A text with its CSS style (the chart title).
 */
public class Text extends JsonObject {

	public Text(String text) {
		set("text", text);
	}

	public Text setStyle(String style) {
		set("style", style);
		return this;
	}
}
