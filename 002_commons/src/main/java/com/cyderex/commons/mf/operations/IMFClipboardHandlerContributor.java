/*
 * Extension point that works across a whole paste. ClipboardElementSet calls fillInfoSet once per
 * distinct contributor while it is being built, and all contributors add to one shared Info set.
 * fix receives that set together with the pre- and post-operation lists.
 */
package com.cyderex.commons.mf.operations;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;

public interface IMFClipboardHandlerContributor {
	
	/**
	 * Empty marker type for whatever a contributor stores in the shared set.
	 */
	public interface Info{
		
	}
	
	public void fillInfoSet(final Set<Info> infoSet, final ClipboardElementSet clipboardElementSet, final IProject[] referencedProjects);

	public void fix(final Set<Info> infoSet, final List<IMFOperation> preOperations, final List<IMFOperation> postOperations, final ClipboardContext helper);

}
