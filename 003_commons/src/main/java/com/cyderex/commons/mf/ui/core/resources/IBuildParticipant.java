/*
 * Clean-and-build contract that ExtraBuilder implements.
 */
package com.cyderex.commons.mf.ui.core.resources;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IBuildParticipant {

	void clean(IProgressMonitor monitor);

	void build(IProgressMonitor monitor);
	
	/**
	 * May return null, as ExtraBuilder's default does.
	 */
	Collection<String> getRequiredResources();

}
