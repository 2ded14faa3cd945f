/*
 * Groups the fine-grained LocationSteps under labeled breakpoint choices. Each constant holds a
 * display description and a read-only list of the steps it stops at, both fixed when the enum
 * loads.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.ILocationStepGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The steps one breakpoint stops at. EXECUTE and PAGE_EXECUTE mark the beginning of an execution,
 * RESULT and PAGE_RESULT its end.
 */
public enum StepGroup implements ILocationStepGroup {
	EXECUTE("On execution start", LocationStep.EXECUTE),
	/**
	 * One breakpoint on RESULT stops at both the OK and the KO step, so a successful execution and
	 * a failed one both halt.
	 */
	RESULT("On execution end", LocationStep.OK, LocationStep.KO),
	PAGE_EXECUTE("On page computation", LocationStep.PAGE_COMPUTE),
	PAGE_RESULT("On page rendering", LocationStep.PAGE_RENDER),
	PROPAGATE("On parameter propagation", LocationStep.PROPAGATE);

	private final String description;

	private final List<LocationStep> steps;

	private StepGroup(String description, LocationStep... steps) {
		this.description = description;
		this.steps = Collections.unmodifiableList(Arrays.asList(steps));
	}

	public String getDescription() {
		return description;
	}

	public List<LocationStep> getSteps() {
		return steps;
	}
}
