/*
 * Project nature for style projects that sets up no builder, since the list of builder ids is
 * empty.
 */
package com.cyderex.ide.styles.internal.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

/**
 * The nature of style projects (StyleModel.NATURE_ID, set by StyleProjectCreatorHelper); style
 * projects have no builder.
 */
public class StyleProjectNature extends AbstractProjectNature {

	protected Iterable<String> getBuilderIds() {
		return Collections.emptyList();
	}
}
