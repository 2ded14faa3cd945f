/*
 * Base class for project natures whose configure and deconfigure add or remove a fixed set of
 * builders, given by getBuilderIds, in the project description. The description is written back
 * only when at least one builder actually changed. setProject must be called before either method,
 * because both read the project field.
 */
package com.cyderex.commons.eclipse.core.resources;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

public abstract class AbstractProjectNature implements IProjectNature {
  private IProject project;

  public final void configure() throws CoreException {
    IProjectDescription description = project.getDescription();
    boolean changed = false;
    for (String builderId : getBuilderIds()) {
      // The non-short-circuit | makes addBuilder run for every builder id, even after an earlier
      // one has already set changed to true.
      changed = changed | ProjectBuilders.addBuilder(description, builderId);
    }
    if (changed) {
      project.setDescription(description, null);
    }
  }

  public final void deconfigure() throws CoreException {
    IProjectDescription description = project.getDescription();
    boolean changed = false;
    for (String builderId : getBuilderIds()) {
      changed = changed | ProjectBuilders.removeBuilder(description, builderId);
    }
    if (changed) {
      project.setDescription(description, null);
    }
  }
  
  protected abstract Iterable<String> getBuilderIds();

  public final IProject getProject() {
    return project;
  }

  public final void setProject(IProject project) {
    this.project = project;
  }
}
