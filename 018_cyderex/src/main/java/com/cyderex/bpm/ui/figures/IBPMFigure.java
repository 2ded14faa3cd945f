package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.ui.figures.IMFFigure;

/**
 * Base interface for BPM figures.
 */
public interface IBPMFigure extends IMFFigure {

	/**
	 * Interface field, so implicitly public static final and shared by every BPM figure.
	 */
	final static int ABBREVIATE_NAME_WIDTH = 25;

}
