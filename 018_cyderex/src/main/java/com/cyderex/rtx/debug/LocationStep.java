/*
 * Lists the points where the debugger stops; each constant carries the readable text that
 * getDescription returns for the IDistinctStep contract.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.IDistinctStep;

/**
 * The points of an execution where the web application stops for the model debugger.
 */
public enum LocationStep implements IDistinctStep {
	/** A unit, module or job starts executing. */
	EXECUTE("Executing"),
	/** The execution ended with success. */
	OK("Executed"),
	/** The execution ended with a failure. */
	KO("Failed"),
	/** A page starts computing its units. */
	PAGE_COMPUTE("Computing page"),
	/** The page's units are computed and the page is rendered. */
	PAGE_RENDER("Rendering page"),
	/** A link propagates its parameters. */
	PROPAGATE("Propagating parameters");

	/**
	 * Fixed by each constant, e.g. "Failed" for KO.
	 */
	private final String description;

	private LocationStep(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
