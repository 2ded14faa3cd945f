package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.ui.figures.RootFigure;

/**
 * Root figure of the BPM diagrams (the process and an opened embedded process): the freeform
 * layer in which the diagram's top figures are placed.
 */
public abstract class AbstractBPMRootFigure extends RootFigure {
}
