package com.cyderex.ide.core.contributors;

import java.util.Set;

import org.eclipse.core.runtime.IExecutableExtension;

/**
 * A contribution to the checks of the identifiers of multi-file web projects: the ids of the
 * elements it adds to every project, which the alignment of ids must not change.
 */
public interface IMultiFileProjectChecker extends IExecutableExtension {

	/**
	 * The ids that must keep their value.
	 */
	Set<String> getUnhangableIds();
}
