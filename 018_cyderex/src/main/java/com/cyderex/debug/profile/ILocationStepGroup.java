/*
 * Middle level of the profile tree: a location type has several groups, and each group lists the
 * steps one breakpoint stops at.
 */
package com.cyderex.debug.profile;

import java.util.List;

/**
 * The steps that one breakpoint covers: a breakpoint is set on a location for a group, and stops
 * at each of the group's steps.
 */
public interface ILocationStepGroup {

	String name();

	/**
	 * The text of the breakpoint menu item and of the breakpoint's label.
	 */
	String getDescription();

	List<? extends IDistinctStep> getSteps();
}
