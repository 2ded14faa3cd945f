/*
 * Enumerates the location kinds of the debug profile, each fixed at construction to the step
 * groups a breakpoint on it may use; pages have their own compute and render groups, and links
 * only propagation.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.ILocationType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The model elements a web application can be stopped at, with the step groups a breakpoint can
 * be set for on each.
 */
public enum LocationType implements ILocationType {
	CONTENT_UNIT(StepGroup.EXECUTE, StepGroup.RESULT),
	OPERATION_UNIT(StepGroup.EXECUTE, StepGroup.RESULT),
	PAGE(StepGroup.PAGE_EXECUTE, StepGroup.PAGE_RESULT),
	JOB(StepGroup.EXECUTE, StepGroup.RESULT),
	OPERATION_MODULE(StepGroup.EXECUTE, StepGroup.RESULT),
	LINK(StepGroup.PROPAGATE);

	private final List<StepGroup> stepGroups;

	private LocationType(StepGroup... stepGroups) {
		// Wrapped read-only so no caller can change the groups that an enum constant shares with
		// every other user.
		this.stepGroups = Collections.unmodifiableList(Arrays.asList(stepGroups));
	}

	public List<StepGroup> getStepGroups() {
		return stepGroups;
	}
}
