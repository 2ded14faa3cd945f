/*
 * Project nature whose only builder is the one with UnitsBuilder's id, passed to the base class as
 * a one-element list.
 */
package com.cyderex.ide.units.internal.core.resources;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

/**
 * The nature of units projects: it runs the units builder, which checks the unit definitions.
 */
public class UnitsProjectNature extends AbstractProjectNature {

	public static final String NATURE_ID = "com.cyderex.ide.units.wrunitsnature";

	protected Iterable<String> getBuilderIds() {
		return Collections.singletonList(UnitsBuilder.ID);
	}
}
