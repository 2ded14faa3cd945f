/*
 * A marquee selection tool whose constructor only makes it unload when finished; its marquee
 * behavior stays at the library's default.
 */
package com.cyderex.commons.mf.ui.tools;

import org.eclipse.gef.tools.MarqueeSelectionTool;

/**
 * The marquee tool of the MF palette: once a rectangle has been selected, the palette goes back
 * to its default tool, like the other one-shot tools of the MF palette.
 */
public final class MFMarqueeSelectionTool extends MarqueeSelectionTool {

	public MFMarqueeSelectionTool() {
		setUnloadWhenFinished(true);
	}
}
