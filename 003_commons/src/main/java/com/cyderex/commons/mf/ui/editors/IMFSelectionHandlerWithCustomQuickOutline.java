/*
 * Selection handler that also supplies a tree-node config provider for the quick outline action.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.actions.QuickOutlineAction;

public interface IMFSelectionHandlerWithCustomQuickOutline extends IMFSelectionHandler {
	QuickOutlineAction.IMFTreeNodeConfigProvider getQuickOutlineTreeNodeConfigProvider();
}
