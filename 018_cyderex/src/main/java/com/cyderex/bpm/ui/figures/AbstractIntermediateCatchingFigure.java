package com.cyderex.bpm.ui.figures;

/**
 * Base of the intermediate catching event figures.
 */
public abstract class AbstractIntermediateCatchingFigure extends AbstractEventFigure {
}
