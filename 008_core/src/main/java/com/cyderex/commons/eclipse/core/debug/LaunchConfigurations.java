package com.cyderex.commons.eclipse.core.debug;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.core.CommonCore;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Utilities to work with {@link ILaunchConfiguration}.
 * 
 */
public final class LaunchConfigurations {
  private LaunchConfigurations() {
    // Empty
  }

  /**
   * Returns the default key for the specified launch attributes.
   * 
   * @param <T>
   *          the elements type.
   * @param attr
   *          the attribute.
   * @return the default key for the specified launch attributes.
   */
  public static <T extends Enum<T> & ILaunchAttributeProvider> String getDefaultKey(
      T attr) {
    // The key comes from the enum constant, so renaming a constant changes the stored key and
    // leaves values saved under the old key unread.
    return Enums2.toString(attr, WordFormat.LOWER_CAMEL);
  }

  /**
   * Sets the specified <code>folder</code> as the container of the working
   * copy of the launch configuration, creating or refreshing it first.
   * 
   * @param conf
   *          the working copy of the launch configuration.
   * @param folder
   *          the folder in which the launch configuration is stored.
   * @return <code>true</code> if the operation succeeded, <code>false</code>
   *         otherwise.
   */
  public static boolean setFolder(ILaunchConfigurationWorkingCopy conf,
      IFolder folder) {
    try {
      // The folder has to exist before it becomes the container. On failure the container is reset
      // to null, so the working copy is never left pointing at a folder that could not be created.
      Workspaces.createOrRefresh(folder, ProgressMonitors.emptyMonitor());
      conf.setContainer(folder);
      return true;
    } catch (CoreException e) {
      conf.setContainer(null);
      Logs.logError(e, new StringBuilder().append("Unable to create/refresh folder ").append(folder.getFullPath()).toString(), CommonCore.getDefault().getBundle());
    }
    return false;
  }

  /**
   * Removes the specified launch configuration attribute from the copy of the
   * launch configuration.
   * 
   * @param attr
   *          the attribute key.
   * @param conf
   *          the working copy of the launch configuration.
   */
  public static void remove(ILaunchAttributeProvider attr,
      ILaunchConfigurationWorkingCopy conf) {
    // A null provider makes this a no-op, as in every accessor here.
    if (attr == null) {
      return;
    }
    conf.removeAttribute(attr.getKey());
  }
  
  /**
   * Returns the specified string launch configuration attribute as a string.
   * 
   * @param attr
   *          the attribute key.
   * @param conf
   *          the  launch configuration.
   * @return the specified string launch configuration attribute as a string.
   * @throws CoreException
   */
  public static String getString(ILaunchAttributeProvider attr,
      ILaunchConfiguration conf) throws CoreException {
    // A null provider and an absent attribute both read as "", so callers cannot tell an absent
    // value from an empty one.
    if (attr == null) {
      return "";
    }
    return conf.getAttribute(attr.getKey(), "");
  }

  /**
   * Sets the specified <code>value</code> as string launch configuration
   * attribute of the copy of the launch configuration.
   * 
   * @param attr
   *          the attribute key.
   * @param value
   *          the attribute value.
   * @param conf
   *          the working copy of the launch configuration.
   */
  public static void set(ILaunchAttributeProvider attr, String value,
      ILaunchConfigurationWorkingCopy conf) {
    if (attr == null) {
      return;
    }
    // Null or empty removes the attribute instead of storing "". The read-back through getString
    // is "" either way, and empty entries stay out of the configuration.
    if (Strings.isNullOrEmpty(value)) {
      LaunchConfigurations.remove(attr, conf);
      return;
    }
    conf.setAttribute(attr.getKey(), Strings.emptyToNull(value));
  }

  /**
   * Returns the specified boolean launch configuration attribute as a boolean.
   * 
   * @param attr
   *          the attribute key.
   * @param conf
   *          the  launch configuration.
   * @return the specified boolean launch configuration attribute as a boolean.
   * @throws CoreException
   */
  public static boolean getBoolean(ILaunchAttributeProvider attr, ILaunchConfiguration conf)
  throws CoreException {
    // An absent attribute reads as false, as does a null provider.
    if (attr == null) {
      return false;
    }
    return conf.getAttribute(attr.getKey(), false);
  }

  /**
   * Sets the specified boolean value as launch configuration attribute of the
   * copy of the launch configuration.
   * 
   * @param attr
   *          the attribute key.
   * @param value
   *          the attribute value.
   * @param conf
   *          the working copy of the launch configuration.
   */
  public static void set(ILaunchAttributeProvider attr,
      Boolean value, ILaunchConfigurationWorkingCopy conf) {
    if (attr == null) {
      return;
    }
    // Null removes the attribute, and getBoolean then reads false. Setting null and setting false
    // therefore read back the same.
    if (value == null) {
      LaunchConfigurations.remove(attr, conf);
      return;
    }
    conf.setAttribute(attr.getKey(), value.booleanValue());
  }
  
  /**
   * Returns the attribute names that match regex over their whole length, as String.matches
   * requires. For example, "foo.*" matches "fooBar" but "Bar" does not. A null or empty regex
   * gives an empty set, and an invalid regex throws PatternSyntaxException. Every attribute key is
   * cast to String.
   */
  public static Iterable<String> findAttributeNames(String regex, ILaunchConfiguration conf) throws CoreException {
    Set<String> names = Sets.newHashSet();
    if (Strings.isNullOrEmpty(regex)) {
      return names;
    }
    Map<?, ?> attributes = conf.getAttributes();
    for (Object obj : attributes.keySet()) {
      String attrName = (String) obj;
      if (attrName.matches(regex)) {
        names.add(attrName);
      }
    }
    return names;
  }
}
