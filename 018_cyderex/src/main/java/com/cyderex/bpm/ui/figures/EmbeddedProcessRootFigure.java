package com.cyderex.bpm.ui.figures;

/**
 * Root figure of an embedded process.
 */
public class EmbeddedProcessRootFigure extends AbstractBPMRootFigure {

}
