package com.cyderex.commons.eclipse.core.resources;

import org.eclipse.core.resources.IResourceDelta;

/**
 * Utility functions to work with deltas and resource change lifecycle
 * events.
 * 
 */
public final class ResourceDeltas {
  private ResourceDeltas() {
    // Empty
  }

  /**
   * Checks whether the <code>resource</code> in the <code>delta</code> has been
   * added to the workspace as part of an operation or through some other means,
   * such as creating it on a file system.
   * 
   * @param delta
   *          the resource delta.
   * @return <code> true </code> if the resource in the <code>delta</code> has
   *         been added, <code>false</code> otherwise.
   */
  public static boolean isAdded(IResourceDelta delta) {
    // The kind is a bit mask and is tested with & instead of ==.
    return (delta.getKind() & IResourceDelta.ADDED) != 0 ? true : false;
  }

  /**
   * Checks whether the <code>resource</code> in the <code>delta</code> has been
   * opened.
   * 
   * @param delta
   *          the resource delta.
   * @return <code> true </code> if the resource in the <code>delta</code> has
   *         been opened, <code>false</code> otherwise.
   */
  public static boolean isOpened(IResourceDelta delta) {
    // The OPEN flag marks both opening and closing. Requiring an accessible resource is what tells
    // an open apart from a close.
    if (delta.getResource().isAccessible()) {
      return (delta.getFlags() & IResourceDelta.OPEN) != 0 ? true : false;
    }
    return false;
  }

  /**
   * Checks whether the <code>resource</code> in the <code>delta</code> has been
   * removed from the workspace as part of an operation or through some other
   * means, such as deleting it on a file system.
   * 
   * @param delta
   *          the resource delta.
   * @return <code> true </code> if the resource in the <code>delta</code> has
   *         been removed, <code>false</code> otherwise.
   */
  public static boolean isRemoved(IResourceDelta delta) {
    // Both conditions must hold. A resource that is accessible again when this runs reads as not
    // removed, even if the delta is REMOVED.
    if (!delta.getResource().isAccessible()) {
      return (delta.getKind() & IResourceDelta.REMOVED) != 0 ? true : false;
    }
    return false;
  }

  /**
   * Checks whether the <code>resource</code> in the <code>delta</code> has been
   * changed. Typically, this case is recognized
   * by traversing the delta looking for changes of a particular kind on
   * particular resources.
   * 
   * @param delta
   *          the resource delta.
   * @return <code> true </code> if the resource in the <code>delta</code> has
   *         been changed, <code>false</code> otherwise.
   */
  public static boolean isChanged(IResourceDelta delta) {
    return (delta.getKind() & IResourceDelta.CHANGED) != 0 ? true : false;
  }

  /**
   * Checks whether the project description of this delta's resource has
   * changed. This kind of change applies only to projects.
   * 
   * @param delta
   *          the resource delta.
   * @return <code> true </code> if the project description has changed,
   *         <code>false</code> otherwise.
   */
  public static boolean isDescriptionChanged(IResourceDelta delta) {
    // The DESCRIPTION flag is checked only on CHANGED deltas, so flags on ADDED or REMOVED deltas
    // are ignored.
    if (isChanged(delta)) {
      return (delta.getFlags() & IResourceDelta.DESCRIPTION) != 0 ? true : false;
    }
    return false;
  }
}
