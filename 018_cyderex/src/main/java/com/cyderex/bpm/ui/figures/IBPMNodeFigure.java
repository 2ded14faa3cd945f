package com.cyderex.bpm.ui.figures;

/**
 * The figure of a node of the process diagram (event, gateway, task, subprocess, group).
 */
public interface IBPMNodeFigure extends IBPMFigure, IScenarioFigure {
}
