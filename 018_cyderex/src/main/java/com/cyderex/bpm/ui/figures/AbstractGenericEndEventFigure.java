package com.cyderex.bpm.ui.figures;

/**
 * Base of the end event figures.
 */
public abstract class AbstractGenericEndEventFigure extends AbstractEventFigure {
}
