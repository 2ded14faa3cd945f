/*
 * Leaf of the profile tree under a step group, carrying only a name and a display text.
 */
package com.cyderex.debug.profile;

/**
 * One point of a location's execution where the model debugger can stop, e.g. the start of a
 * unit's execution. Steps are told apart by name within a location type.
 */
public interface IDistinctStep {

	String name();

	/**
	 * The text shown for a stack frame stopped at this step.
	 */
	String getDescription();
}
