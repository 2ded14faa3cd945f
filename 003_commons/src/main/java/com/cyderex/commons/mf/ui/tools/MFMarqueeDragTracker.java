/*
 * A marquee drag tracker that differs from the library's only in the behavior set by its
 * constructor; it is used as a drag tracker, not chosen from the palette.
 */
package com.cyderex.commons.mf.ui.tools;

import org.eclipse.gef.tools.MarqueeDragTracker;

/**
 * Marquee selection by dragging on the diagram's background: like the palette's marquee tool,
 * it selects the nodes inside the rectangle and the connections between them.
 */
public final class MFMarqueeDragTracker extends MarqueeDragTracker {

	public MFMarqueeDragTracker() {
		setMarqueeBehavior(BEHAVIOR_NODES_AND_CONNECTIONS);
	}
}
