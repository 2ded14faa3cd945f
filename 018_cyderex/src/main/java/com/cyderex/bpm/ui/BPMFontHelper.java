/*
 * Keeps the process diagram's fonts as constants taken from the shared FontHelper, so diagram code
 * picks its fonts in one place. The private constructor prevents instances.
 */
package com.cyderex.bpm.ui;

import com.cyderex.commons.startup.commons.FontHelper;

import org.eclipse.swt.graphics.Font;

/**
 * The fonts of the process diagram.
 */
public final class BPMFontHelper {

	/** The names written beside the event, gateway and connection figures. */
	public static final Font EXTERNAL_LABEL_FONT = FontHelper.CONTENT_FIGURE_FONT;

	/** The in-place editors of the pool and lane names. */
	public static final Font DIRECT_EDITOR_FONT = FontHelper.BASE_FONT;

	private BPMFontHelper() {
	}
}
