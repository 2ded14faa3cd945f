/*
 * Looks up the configuration elements that plug-ins contribute to an extension point, and the
 * bundles that contributed them, using the Eclipse extension registry. Both lookups walk every
 * extension of the point and every configuration element in it. They keep only the elements with
 * the requested name and map each element to its bundle through getContributingBundle. An
 * extension point unknown to the registry gives an empty result rather than an error.
 */
package com.cyderex.commons.eclipse.core;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Utility functions to work with Eclipse Platform Extension Points.
 * 
 */
public final class ExtensionPoints {
  private ExtensionPoints() {
    // Empty
  }

  /**
   * Resolves the bundle from the contributor's name, so the result is null when the platform knows
   * no bundle by that name.
   */
  public static Bundle getContributingBundle(IConfigurationElement elem) {
    return Platform.getBundle(elem.getContributor().getName());
  }

  public static Iterable<Bundle> getReferencingBundles(String extPointId,
      String confElemName) {
    Preconditions.checkNotNull(extPointId);
    Preconditions.checkNotNull(confElemName);
    // A set, so a bundle that contributes several matching elements is returned only once.
    Set<Bundle> bundles = Sets.newHashSet();
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IExtensionPoint point = registry.getExtensionPoint(extPointId);
    // The registry returns null for an unknown extension point id, and the empty set is then
    // returned.
    if (point != null) {
      for (IExtension extension : point.getExtensions()) {
        for (IConfigurationElement elem : extension.getConfigurationElements()) {
          if (confElemName.equals(elem.getName())) {
            Bundle bundle = getContributingBundle(elem);
            // Contributors whose bundle cannot be resolved are skipped rather than added as null.
            if (bundle != null) {
              bundles.add(bundle);
            }
          }
        }
      }
    }
    return bundles;
  }

  /**
   * Returns the configuration elements contributing to the specified extension
   * point.
   * 
   * @param extPointId
   *          the extension point unique identifier.
   * @param confElemName
   *          the configuration element unique identifier.
   * @return the configuration elements contributing to the specified extension
   *         point.
   */
  public static Iterable<IConfigurationElement> getConfigurationElements(
      String extPointId, String confElemName, @Nullable Bundle bundle) {
    Preconditions.checkNotNull(extPointId);
    Preconditions.checkNotNull(confElemName);
    List<IConfigurationElement> elems = Lists.newArrayList();
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IExtensionPoint point = registry.getExtensionPoint(extPointId);
    if (point != null) {
      for (IExtension extension : point.getExtensions()) {
        for (IConfigurationElement elem : extension.getConfigurationElements()) {
          if (confElemName.equals(elem.getName())) {
            // A null bundle means no filtering. Otherwise an element is kept only when its
            // contributor resolves to an equal bundle, so an element whose contributor resolves to
            // null is dropped.
            if (bundle == null || bundle.equals(getContributingBundle(elem))) {
              elems.add(elem);
            }
          }
        }
      }
    }
    return elems;
  }
}
