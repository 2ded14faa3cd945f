package com.cyderex.commons.mf.ui.validation;

import com.google.common.collect.Lists;
import com.cyderex.commons.base.Strings2;

import java.util.Collection;
import java.util.List;

import javassist.Modifier;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

/**
 * An helper class for validation checks.
 *
 */
public final class Checks {

    private Checks() {}

    /**
     * Searches all checks of a given type and element contained in the given
     * bundle within the specified package and creates an instance for each one
     * of them.
     *
     * @param bundle
     *            a bundle.
     * @param packageName
     *            a package name.
     * @param baseCheckType
     *            a base check type.
     * @param baseElementType
     *            a base element type.
     * @param <C>
     *            a check type.
     * @param <E>
     *            an element type.
     * @return a collection of check instances.
     */
    @SuppressWarnings("deprecation")
    public static <C extends ICheck<? extends E>, E> Collection<C> createFrom(final Bundle bundle,
            final String packageName,
            final Class<C> baseCheckType,
            final Class<E> baseElementType) {
        // Resources can be listed only through a wiring that is currently in use; otherwise the
        // scan fails at once.
        final BundleWiring bundleWiring = bundle.adapt(BundleWiring.class);
        if (bundleWiring == null || !bundleWiring.isInUse()) {
            throw new RuntimeException("Unable to retrieve an in-use bundle wiring for " + bundle);
        }
        final List<C> result = Lists.newArrayList();
        // Converts the package to a bundle path, e.g. "a.b" becomes "/a/b".
        final String packagePath = new StringBuilder().append('/').append(
                packageName.replace('.', '/')).toString();
        // The scan is recursive, so checks in subpackages are found as well.
        final Collection<String> classFilePaths = bundleWiring.listResources(packagePath,
                "*.class",
                BundleWiring.LISTRESOURCES_RECURSE);
        for (final String classFilePath : classFilePaths) {
            // Turns a resource path back into a binary class name, e.g. "a/b/C.class" becomes
            // "a.b.C"; nested classes keep their "$" form, which loadClass accepts.
            final String className = Strings2.substringBeforeLast(classFilePath,
                    ".class").replace('/', '.');
            final Class<?> clazz;
            try {
                clazz = bundle.loadClass(className);
            } catch (ClassNotFoundException e) {
                // A class listed by the bundle's own wiring is expected to load from that bundle.
                throw new AssertionError(e);
            }
            // Interfaces also carry the abstract modifier, so they are skipped here as well.
            if (!baseCheckType.isAssignableFrom(clazz)
                    || Modifier.isAbstract(clazz.getModifiers())) {
                // Not a concrete validation check class.
                continue;
            }
            final C check;
            try {
                // Every concrete check needs an accessible no-argument constructor to be created
                // here.
                check = clazz.asSubclass(baseCheckType).newInstance();
            } catch (IllegalAccessException e) {
                // Skips classes whose no-arg constructor is not accessible.
                continue;
            } catch (InstantiationException e) {
                throw new RuntimeException(new StringBuilder().append(
                        "Could not instantiate a check from ").append(
                        clazz).append(
                        ". Ensure that the class provides a no-argument constructor.").toString(),
                        e);
            } catch (Exception e) {
                throw new RuntimeException("Error in constructing validation "
                        + clazz, e);
            }
            // Checks are created before filtering, so a check whose element type is outside
            // baseElementType is still constructed and then dropped.
            if (baseElementType.isAssignableFrom(check.getElementType())) {
                result.add(check);
            }
        }
        return result;
    }
}
