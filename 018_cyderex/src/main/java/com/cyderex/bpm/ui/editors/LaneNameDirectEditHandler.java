/*
 * Configures the base name direct edit handler with LEFT_MGR and adds nothing else, so lane names
 * use that frame placement.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler2;

/**
 * Direct edit of a lane's name. The editor opens over the lane's bookmark tab, which sits in the
 * bar down the left side of the diagram, so its frame points left at the tab.
 */
public final class LaneNameDirectEditHandler extends NameDirectEditHandler2 {

	public LaneNameDirectEditHandler() {
		super(LEFT_MGR);
	}
}
