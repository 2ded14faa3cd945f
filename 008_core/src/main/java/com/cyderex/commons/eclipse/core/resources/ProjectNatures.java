package com.cyderex.commons.eclipse.core.resources;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Utilities to work with {@link IProject} natures.
 * 
 */
public final class ProjectNatures {
  /** The SDK defined ID for the Java nature. */
  public static final String JAVA_NATURE_ID = "org.eclipse.jdt.core.javanature";
  /** The SDK defined ID for the Plug-in nature. */
  public static final String PLUGIN_NATURE_ID = "org.eclipse.pde.PluginNature";

  private ProjectNatures() {
    // Empty
  }
  
  /**
   * Adds the specified {@link IProject} complying with the specified nature ID
   * to the project
   * 
   * @param project
   *          the project this project definition is associated with;
   * @param natureId
   *          the ID of the nature to add to the project description. It cannot
   *          be <code>null</code>.
   */
  public static void addNature(IProject project, String natureId,
      IProgressMonitor monitor) throws CoreException {
    // done() is in finally, so it also runs on the early returns below.
    monitor = ProgressMonitors.monitorFor(monitor);
    try {
      monitor.beginTask(new StringBuilder()
          .append("Adding nature '").append(natureId).append("' to project '")
          .append(project.getName()).append("'").toString(), 100);
      IProjectDescription description = project.getDescription();
      String[] prevNatures = description.getNatureIds();
      // If the nature is already present the description is not written, so repeated calls have no
      // further effect.
      if (Arrays.asList(prevNatures).contains(natureId)) {
        return;
      }
      // The new id is appended last, which keeps the order of the existing natures.
      String[] newNatures = new String[prevNatures.length + 1];
      System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
      newNatures[prevNatures.length] = natureId;
      description.setNatureIds(newNatures);
      project.setDescription(description, monitor);
    } finally {
      monitor.done();
    }
  }

  /**
   * Removes the specified {@link IProject} complying with the specified
   * <code>natureId</code> from the project definition.
   * 
   * @param project
   *          the project this project definition is associated with;
   * @param natureId
   *          the ID of a nature to remove from the project definition. It
   *          cannot be <code>null</code>
   */
  public static void removeNature(IProject project, String natureId,
      IProgressMonitor monitor) throws CoreException {
    monitor = ProgressMonitors.monitorFor(monitor);
    try {
      monitor.beginTask(new StringBuilder()
          .append("Removing nature '").append(natureId).append("' from project '")
          .append(project.getName()).append("'").toString(), 100);
      IProjectDescription description = project.getDescription();
      String[] prevNatures = description.getNatureIds();
      List<String> newNatureList = Lists.newArrayList(prevNatures);
      // Only the first occurrence is removed. If the id is absent, the description is not written.
      boolean removed = newNatureList.remove(natureId);
      if (!removed) {
        return;
      }
      description.setNatureIds(newNatureList.toArray(new String[0]));
      project.setDescription(description, monitor);
    } finally {
      monitor.done();
    }
  }
  
  /**
   * Returns the ID of a nature implementation.
   * 
   * @param natureClass
   *          the class implementing the nature.
   * @return the ID of a nature implementation.
   */
  public static String getNatureId(Class<? extends IProjectNature> natureClass) {
    // The ID is the package, a dot, and the lowercased simple name; for example p.q.MyNature gives
    // "p.q.mynature". The nature must be declared under exactly this ID.
    return new StringBuilder().append(natureClass.getPackage().getName()).append('.')
        .append(natureClass.getSimpleName().toLowerCase()).toString();
  }
  
  /**
    * Checks whether <code>project</code> has the specified <code>natureId</code>.
    * 
    * @param project
    *          the project definition to check;
    * @param natureId
    *          the ID of a nature to verify in the project definition. It cannot be
    *          <code>null</code>
    * @return <code>true</code> if <code>project</code> has the specified
    *         <code>natureId</code>, <code>false</code> otherwise.
    */
   public static boolean hasNature(IProject project, String natureId) {
     // Any Throwable yields false, including the CoreException thrown for a missing or closed
     // project. So false does not prove the nature is absent.
     try {
       return project.hasNature(natureId);
     } catch (Throwable e) {
       return false;
     }
   }
}
