/*
 * An XY layout policy for tasks with an empty node config map, so no child type is positioned
 * inside a task through a config.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;

import java.util.HashMap;

/**
 * The layout policy of a task: the catching events it holds are placed by the task figure, so no
 * node config moves them; what the palette creates on a task is decided by the creation command
 * (its canAddTo).
 */
public class TaskLayoutEditPolicy extends BPMXYLayoutEditPolicy {

	public TaskLayoutEditPolicy() {
		// The map is empty and belongs to this instance alone.
		super(new HashMap<Class<? extends IMFElement>, IMFGraphNodeConfig>());
	}
}
