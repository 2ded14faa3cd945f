/*
 * Value object naming one stop point. Equality and the hash cover all five fields through Objects,
 * so a null compares equal to a null. WebBreakpoint builds these per step, and WebThread checks
 * its top frame's location for membership in those sets, so matching depends on these equals and
 * hashCode methods.
 */
package com.cyderex.ide.debug.core.model;

import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;

import java.util.Objects;

import org.eclipse.core.resources.IFile;

/**
 * A point where a web application stops or may stop: a model element (by its location in the
 * model file), the location type it is taken as, and the step of that type. Type, group and step
 * may be null for a location that the debugger does not know.
 */
public final class WebDebugLocation {

	public final IFile modelFile;

	public final String location;

	public final ILocationType type;

	public final ILocationStepGroup group;

	public final IDistinctStep step;

	public WebDebugLocation(IFile modelFile, String location, ILocationType type, ILocationStepGroup group,
			IDistinctStep step) {
		this.modelFile = modelFile;
		this.location = location;
		this.type = type;
		this.group = group;
		this.step = step;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof WebDebugLocation))
			return false;
		WebDebugLocation other = (WebDebugLocation) obj;
		return Objects.equals(modelFile, other.modelFile) && Objects.equals(location, other.location)
				&& Objects.equals(type, other.type) && Objects.equals(group, other.group)
				&& Objects.equals(step, other.step);
	}

	@Override
	public int hashCode() {
		return Objects.hash(modelFile, location, type, group, step);
	}

	@Override
	public String toString() {
		// Fields are joined by "$", and an absent type, group or step prints as "null"; e.g. a
		// location that has none of them ends in "$null$null$null".
		return modelFile + "$" + location + "$" + (type != null ? type.name() : null) + "$"
				+ (group != null ? group.name() : null) + "$" + (step != null ? step.name() : null);
	}
}
