/*
 * Declares a project-backed model source: its Eclipse project, element lookup by id, and external
 * parameter data written into a bidirectional map builder.
 */
package com.cyderex.commons.mf;

import com.google.common.collect.ImmutableBiMap;

import java.util.List;

import org.eclipse.core.resources.IProject;

public interface IBusinessBackendProject {
	
	public IProject getProject();

	public IMFElement getElementById(String elementId);
	
	public void computeExternalParamterInfo(String projectId, boolean b, List<String> versions, ImmutableBiMap.Builder<String, String> mapBuilder);

}
