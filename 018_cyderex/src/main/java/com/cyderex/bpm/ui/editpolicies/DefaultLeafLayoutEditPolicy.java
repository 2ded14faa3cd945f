/*
 * Gives leaf BPM nodes an XY layout policy with an empty node config map, so no child type has a
 * config to create or place it there.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;

import java.util.HashMap;

/**
 * The layout policy of the BPM nodes that hold no nodes (events, gateways, annotations,
 * measurements): no node config, so nothing is created or moved inside them.
 */
public class DefaultLeafLayoutEditPolicy extends BPMXYLayoutEditPolicy {

	public DefaultLeafLayoutEditPolicy() {
		// A new empty map for each policy, not shared between instances.
		super(new HashMap<Class<? extends IMFElement>, IMFGraphNodeConfig>());
	}
}
