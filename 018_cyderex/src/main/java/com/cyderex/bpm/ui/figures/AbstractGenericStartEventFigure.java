package com.cyderex.bpm.ui.figures;

/**
 * Base of the start event figures.
 */
public abstract class AbstractGenericStartEventFigure extends AbstractEventFigure {
}
