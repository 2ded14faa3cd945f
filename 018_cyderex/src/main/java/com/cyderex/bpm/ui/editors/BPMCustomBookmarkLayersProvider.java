/*
 * Hands the process diagram's custom bookmark layers to the generic provider, which obtains them
 * by calling createCustomBookmarkLayers.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.commons.mf.ui.editors.AbstractMFCustomBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFCustomBookmarkLayersProvider;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom bookmark layers of a process diagram: the trigger layer (timer triggers of the start
 * events, hidden until shown).
 */
public final class BPMCustomBookmarkLayersProvider extends MFCustomBookmarkLayersProvider {

	public BPMCustomBookmarkLayersProvider(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	@Override
	protected List<AbstractMFCustomBookmarkLayer> createCustomBookmarkLayers() {
		// A new list is built on each call, holding a single BPMTriggerLayer.
		final List<AbstractMFCustomBookmarkLayer> layers = new ArrayList<AbstractMFCustomBookmarkLayer>();
		layers.add(new BPMTriggerLayer());
		return layers;
	}
}
