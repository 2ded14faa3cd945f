package com.cyderex.bpm.ui.figures;

/**
 * The figure of a connection of the process diagram (sequence flow, message flow).
 */
public interface IBPMPolylineConnectionFigure extends IBPMFigure, IScenarioFigure {
}
