/*
 * Configures the base name direct edit handler with TOP_MGR and adds nothing else, so pool names
 * use that frame placement.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler2;

/**
 * Direct edit of a pool's name. The editor opens over the pool's bookmark tab, which sits in the
 * bar across the top of the diagram, so its frame points up at the tab.
 */
public final class PoolNameDirectEditHandler extends NameDirectEditHandler2 {

	public PoolNameDirectEditHandler() {
		super(TOP_MGR);
	}
}
