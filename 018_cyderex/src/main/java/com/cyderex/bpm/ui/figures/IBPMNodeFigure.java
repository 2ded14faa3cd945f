package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.ui.figures.IFakeConnectionOwnerFiguresProvider;

/**
 * The figure of a node of the process diagram (event, gateway, task, subprocess, group): it shows
 * its warning as a bookmark and owns the anchors of its comment connection.
 */
public interface IBPMNodeFigure extends IBPMFigure, IScenarioFigure, IBPMWarningFigureManager,
		IFakeConnectionOwnerFiguresProvider {
}
