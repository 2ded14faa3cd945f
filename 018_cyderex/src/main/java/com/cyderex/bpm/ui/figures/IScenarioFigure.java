package com.cyderex.bpm.ui.figures;

/**
 * A figure that fades when the active scenario does not hold its element.
 */
public interface IScenarioFigure {

	/**
	 * Whether the element was outside the active scenario at the figure's last update.
	 */
	boolean isNotShownInScenario();
}
