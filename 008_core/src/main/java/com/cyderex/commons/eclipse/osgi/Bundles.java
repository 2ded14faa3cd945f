/*
 * Finds the bundle that loaded a class, and the file system directory a bundle is installed in.
 */
package com.cyderex.commons.eclipse.osgi;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Bundle helpers.
 */
public final class Bundles {

	private Bundles() {
	}

	/**
	 * Returns the bundle that loaded the class, {@code null} outside OSGi.
	 */
	@Nullable
	public static Bundle getDeclaringBundle(Class<?> cls) {
		// FrameworkUtil gives null when the class was not loaded by a bundle class loader.
		return FrameworkUtil.getBundle(cls);
	}

	/**
	 * Returns the directory of the bundle on the file system.
	 *
	 * @throws IOException if the bundle is not installed (null) or not as a directory
	 */
	public static File getDirectory(Bundle bundle) throws IOException {
		if (bundle == null) {
			throw new IOException("Bundle not installed");
		}
		File file = FileLocator.getBundleFile(bundle);
		// A bundle installed as a jar yields the jar file itself, which is rejected here.
		if (!file.isDirectory()) {
			throw new IOException("Bundle " + bundle.getSymbolicName() + " is not a directory: " + file);
		}
		return file;
	}
}
