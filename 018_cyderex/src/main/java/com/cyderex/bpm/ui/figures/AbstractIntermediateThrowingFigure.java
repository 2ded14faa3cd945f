package com.cyderex.bpm.ui.figures;

/**
 * Base of the intermediate throwing event figures.
 */
public abstract class AbstractIntermediateThrowingFigure extends AbstractEventFigure {
}
