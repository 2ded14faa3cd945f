/*
 * Top level below the profile: a named location type and the step groups offered for it.
 */
package com.cyderex.debug.profile;

import java.util.List;

/**
 * A kind of model element the debugger can stop at (page, unit, link…), with the step groups a
 * breakpoint can be set for.
 */
public interface ILocationType {

	String name();

	List<? extends ILocationStepGroup> getStepGroups();
}
