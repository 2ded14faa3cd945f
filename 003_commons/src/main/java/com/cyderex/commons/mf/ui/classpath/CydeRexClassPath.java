/*
 * Builds Eclipse JDT library classpath entries for fixed groups of OSGi bundle ids, choosing the
 * groups with a bit mask. getClasspathEntries visits each selected group in a set order. For every
 * bundle it adds the bundle's own binary from getPluginEntry and the jars in its lib folder from
 * getJarEntries. A set of canonical jar paths is shared across all groups, so each lib jar is
 * added once. The result is sorted by file name. Static methods expose the id sets and the lib
 * folder paths of the commons bundles.
 */
package com.cyderex.commons.mf.ui.classpath;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Bundle;

public class CydeRexClassPath {

	/**
	 * Bundle ids that getClasspathEntries visits under COMMONS_LIBS. They are also the only ids
	 * whose lib folders getSharedLibDirsPaths reports.
	 */
	private static final Set<String> COMMONS_LIB_PLUGIN_IDS;

	private static final Set<String> RUNTIME_PLUGIN_IDS;

	private static final Set<String> MVC_PLUGIN_IDS;

	private static final Set<String> BPM_COMPONENTS_IDS;

	private static final Set<String> DEFAULT_PLUGIN_COMPONENTS_IDS;

	static {
		// LinkedHashSet keeps insertion order, so bundles are visited as listed here. When two
		// bundles reach the same canonical jar path, the earlier one records it first. Each set is
		// wrapped unmodifiable, so the getters below hand out read-only views.
		Set<String> tempCommons = new LinkedHashSet<String>();
		tempCommons.add("com.cyderex.commons.lib.antlr");
		tempCommons.add("com.cyderex.commons.lib.apache.commons.bcel");
		tempCommons.add("com.cyderex.commons.lib.apache.commons.beanutils");
		tempCommons.add("com.cyderex.commons.lib.apache.commons.codec");
		tempCommons.add("com.cyderex.commons.lib.apache.commons.collections");
		tempCommons.add("com.cyderex.commons.lib.apache.commons.fileupload");
		tempCommons.add("com.cyderex.commons.lib.apache.commons.httpclient");
		tempCommons.add("com.cyderex.commons.lib.apache.commons.io");
		tempCommons.add("com.cyderex.commons.lib.apache.commons.lang");
		tempCommons.add("com.cyderex.commons.lib.apache.commons.logging");
		tempCommons.add("com.cyderex.commons.lib.apache.commons.net");
		tempCommons.add("com.cyderex.commons.lib.apache.httpcomponents");
		tempCommons.add("com.cyderex.commons.lib.apache.log4j");
		tempCommons.add("com.cyderex.commons.lib.apache.oro");
		tempCommons.add("com.cyderex.commons.lib.apache.poi");
		tempCommons.add("com.cyderex.commons.lib.apache.xmlbeans");
		tempCommons.add("com.cyderex.commons.lib.c3p0");
		tempCommons.add("com.cyderex.commons.lib.dom4j");
		tempCommons.add("com.cyderex.commons.lib.ehcache");
		tempCommons.add("com.cyderex.commons.lib.google.guava");
		tempCommons.add("com.cyderex.commons.lib.groovy");
		tempCommons.add("com.cyderex.commons.lib.h2");
		tempCommons.add("com.cyderex.commons.lib.hibernate");
		tempCommons.add("com.cyderex.commons.lib.itext");
		tempCommons.add("com.cyderex.commons.lib.jackson");
		tempCommons.add("com.cyderex.commons.lib.jackson2");
		tempCommons.add("com.cyderex.commons.lib.javassist");
		tempCommons.add("com.cyderex.commons.lib.javax.mail");
		tempCommons.add("com.cyderex.commons.lib.javax.persistence");
        tempCommons.add("com.cyderex.commons.lib.javax.transaction");
		tempCommons.add("com.cyderex.commons.lib.javax.wsdl4j");
		tempCommons.add("com.cyderex.commons.lib.jaxen");
		tempCommons.add("com.cyderex.commons.lib.jboss.logging");
		tempCommons.add("com.cyderex.commons.lib.jcaptcha");
		tempCommons.add("com.cyderex.commons.lib.jodatime");
		tempCommons.add("com.cyderex.commons.lib.mimepull");
		tempCommons.add("com.cyderex.commons.lib.quartz");
		tempCommons.add("com.cyderex.commons.lib.saxon");
		tempCommons.add("com.cyderex.commons.lib.slf4j");
		tempCommons.add("com.cyderex.commons.lib.spring.aop");
		tempCommons.add("com.cyderex.commons.lib.spring.beans");
		tempCommons.add("com.cyderex.commons.lib.spring.context");
        tempCommons.add("com.cyderex.commons.lib.spring.context.support");
        tempCommons.add("com.cyderex.commons.lib.spring.core");
		tempCommons.add("com.cyderex.commons.lib.spring.expression");
		tempCommons.add("com.cyderex.commons.lib.spring.web");
		tempCommons.add("com.cyderex.commons.lib.spring.webmvc");
		tempCommons.add("com.cyderex.commons.base");
		tempCommons.add("com.cyderex.commons.dom4j");
        tempCommons.add("com.cyderex.commons.libs");
		tempCommons.add("com.cyderex.commons.transform");
		tempCommons.add("com.cyderex.lib.apache.derby");
		tempCommons.add("com.cyderex.lib.apache.lucene");
        tempCommons.add("com.cyderex.lib.hibernate");
		tempCommons.add("com.cyderex.xsd");
        tempCommons.add("com.cyderex.json");
        tempCommons.add("com.cyderex.ws");
		tempCommons.add("com.cyderex.debug");
        tempCommons.add("com.cyderex.model");
		COMMONS_LIB_PLUGIN_IDS = Collections.unmodifiableSet(tempCommons);

		Set<String> tempRuntime = new LinkedHashSet<String>();
        tempRuntime.add("com.cyderex.rtx");
        tempRuntime.add("com.cyderex.data");
		tempRuntime.add("com.cyderex.log");
		RUNTIME_PLUGIN_IDS = Collections.unmodifiableSet(tempRuntime);

		Set<String> tempMvc = new LinkedHashSet<String>();
		tempMvc.add("com.cyderex.lib.spring");
		tempMvc.add("com.cyderex.web.mvc");
		tempMvc.add("com.cyderex.commons.lib.javax.servlet");
		tempMvc.add("com.cyderex.commons.lib.javax.servlet.jsp");
		tempMvc.add("com.cyderex.commons.lib.javax.servlet.jsp.jstl");
		MVC_PLUGIN_IDS = Collections.unmodifiableSet(tempMvc);
		
		Set<String> tempComponents = new LinkedHashSet<String>();
		tempComponents.add("com.cyderex.components.web.content");
		tempComponents.add("com.cyderex.components.web.operation");
		tempComponents.add("com.cyderex.components.web.session");
		tempComponents.add("com.cyderex.components.web.utility");
		tempComponents.add("com.cyderex.components.web.ws");
		tempComponents.add("com.cyderex.components.web.controlflow");
		tempComponents.add("com.cyderex.components.web.validation");
		DEFAULT_PLUGIN_COMPONENTS_IDS = Collections.unmodifiableSet(tempComponents);
		
		Set<String> tempBpmComponents = new LinkedHashSet<String>();
		tempBpmComponents.add("com.cyderex.components.web.bpm");
		BPM_COMPONENTS_IDS = Collections.unmodifiableSet(tempBpmComponents);
	}

	/**
	 * Mask bits are combined with OR. For example, COMMONS_LIBS | RUNTIME gives 0x6, and
	 * getClasspathEntries then walks the commons and runtime groups but skips the other three.
	 */
	public static final int COMMONS_LIBS = 0x00000002;

	public static final int RUNTIME = 0x00000004;

	public static final int WR_UNITS = 0x00000008;

	public static final int MVC_LAYER = 0x00000010;
	
	public static final int BPM_COMPONENTS = 0x00000020;

	/**
	 * Accepts any regular file ending in ".jar", including "-sources.jar" files, which
	 * getJarEntries drops afterwards.
	 */
	private static final FileFilter JAR_FILE_FILTER = new FileFilter() {
		public boolean accept(File file) {
			if (file.isFile() && file.getName().endsWith(".jar")) {
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Matches names ending in "src.zip". Since only that suffix is stripped for pairing,
	 * "foo-1.0src.zip" pairs with "foo-1.0.jar", while "foo-1.0-src.zip" yields key "foo-1.0-" and
	 * pairs with nothing.
	 */
	private static final FileFilter SRC_ZIP_FILE_FILTER = new FileFilter() {
		public boolean accept(File file) {
			if (file.isFile() && file.getName().endsWith("src.zip")) {
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Orders entries by the last path segment only, so a "bin" folder entry sorts by the name
	 * "bin". Collections.sort is stable, so equal names keep the order in which they were added.
	 */
	private static final Comparator<IClasspathEntry> CLASSPATH_ENTRY_COMPARATOR = new Comparator<IClasspathEntry>() {
		public int compare(IClasspathEntry o1, IClasspathEntry o2) {
			String p1 = o1.getPath().lastSegment();
			String p2 = o2.getPath().lastSegment();
			return p1.compareTo(p2);
		}
	};

	/**
	 * Set once by the constructor. getClasspathEntries reads it to decide which bundle groups to
	 * include.
	 */
	private int currentMask;

	public CydeRexClassPath(int mask) {
		this.currentMask = mask;
	}

	/**
	 * Each call starts with an empty duplicate set. Repeated calls therefore return the same
	 * entries, but within one call a jar reached through two bundles appears only once. Plugin
	 * entries are not checked against that set. A missing bundle adds nothing, because both
	 * helpers return null or an empty list.
	 */
	public IClasspathEntry[] getClasspathEntries() {
		List<IClasspathEntry> cpEntries = new ArrayList<IClasspathEntry>();
		Set<String> includedJars = new HashSet<String>();

		if ((currentMask & COMMONS_LIBS) != 0)
			for (String pluginId : COMMONS_LIB_PLUGIN_IDS) {
				IClasspathEntry pluginEntry = getPluginEntry(pluginId);
				if (pluginEntry != null)
					cpEntries.add(pluginEntry);
				cpEntries.addAll(getJarEntries(pluginId, "lib", includedJars));
			}

		if ((currentMask & RUNTIME) != 0)
			for (String pluginId : RUNTIME_PLUGIN_IDS) {
				IClasspathEntry pluginEntry = getPluginEntry(pluginId);
				if (pluginEntry != null)
					cpEntries.add(pluginEntry);
				cpEntries.addAll(getJarEntries(pluginId, "lib", includedJars));
				// the runtime's jar in its bundle's folder (com.cyderex.rtx: wr-rtx.jar, as the generator takes it)
				cpEntries.addAll(getJarEntries(pluginId, "/", includedJars));
			}

		if ((currentMask & WR_UNITS) != 0)
			for (String pluginId : DEFAULT_PLUGIN_COMPONENTS_IDS) {
				IClasspathEntry unitEntry = getPluginEntry(pluginId);
				if (unitEntry != null)
					cpEntries.add(unitEntry);
				cpEntries.addAll(getJarEntries(pluginId, "lib", includedJars));
			}

		if ((currentMask & MVC_LAYER) != 0)
			for (String pluginId : MVC_PLUGIN_IDS) {
				IClasspathEntry unitEntry = getPluginEntry(pluginId);
				if (unitEntry != null)
					cpEntries.add(unitEntry);
				cpEntries.addAll(getJarEntries(pluginId, "lib", includedJars));
			}
		
		if ((currentMask & BPM_COMPONENTS) != 0)
			for (String pluginId : BPM_COMPONENTS_IDS) {
				IClasspathEntry unitEntry = getPluginEntry(pluginId);
				if (unitEntry != null)
					cpEntries.add(unitEntry);
				cpEntries.addAll(getJarEntries(pluginId, "lib", includedJars));
			}

		// The sort runs after all groups are collected, so the final array order depends only on
		// file names, not on group or bundle order.
		Collections.sort(cpEntries, CLASSPATH_ENTRY_COMPARATOR);

		return cpEntries.toArray(new IClasspathEntry[0]);
	}

	/**
	 * @return the filter used to select the jar files of a plugin library folder.
	 */
	protected FileFilter getJarFileFilter() {
		return JAR_FILE_FILTER;
	}

	/**
	 * Any failure in the outer block returns whatever was collected so far. That includes an
	 * unknown bundle, a missing folder entry, or listFiles returning null for a non-directory. In
	 * those cases the list is empty.
	 */
	private List<IClasspathEntry> getJarEntries(String pluginId, String libFolderPath, Set<String> includedJars) {
		List<IClasspathEntry> cpEntries = new ArrayList<IClasspathEntry>();
		try {
			Map<String, File> libs = new HashMap<String, File>();
			Map<String, File> srcLibs = new HashMap<String, File>();
			Bundle bundle = Platform.getBundle(pluginId);
			// FileLocator.toFileURL turns the bundle entry URL into a local file URL, which lets
			// the folder be listed with java.io.File.
			File libFolder = new File(FileLocator.toFileURL(bundle.getEntry(libFolderPath)).getFile());
			File[] jarFiles = libFolder.listFiles(getJarFileFilter());
			for (File jarFile : jarFiles) {
				String name = jarFile.getName();
				// Example: "foo-1.0.jar" gets key "foo-1.0", and "foo-1.0-sources.jar" is skipped
				// by the check below. So only binary jars become keys.
				String key = StringUtils.removeEnd(name, ".jar");
				key = StringUtils.removeEnd(key, "-sources");
				if (!name.endsWith("-sources.jar"))
					libs.put(key, jarFile);
			}
			File[] srcZipFiles = libFolder.listFiles(SRC_ZIP_FILE_FILTER);
			for (File srcZipFile : srcZipFiles) {
				String name = srcZipFile.getName();
				String key = StringUtils.removeEnd(name, "src.zip");
				srcLibs.put(key, srcZipFile);
			}

			// HashMap iteration order is undefined here. That is harmless because
			// getClasspathEntries sorts the combined list afterwards.
			for (String jarName : libs.keySet()) {
				File jarFile = libs.get(jarName);
				// A failure for a single jar, such as an IOException from getCanonicalPath, skips
				// just that jar. The rest of the folder is still processed.
				try {
					String canonicalPath = jarFile.getCanonicalPath();
					// The check uses canonical paths, so the same jar reached through different
					// relative or linked paths counts once. The set is mutated here and read again
					// by later calls in the same getClasspathEntries run.
					if (includedJars.contains(canonicalPath))
						continue;
					else
						includedJars.add(canonicalPath);
					IPath jarPath = new Path(canonicalPath);
					IPath srcJarPath = null;
					if (srcLibs.containsKey(jarName)) {
						File srcJarFile = srcLibs.get(jarName);
						srcJarPath = new Path(srcJarFile.getCanonicalPath());
					}
					// The third argument is the source root path. Null leaves it unset, so only
					// the jar and its optional source attachment are recorded.
					IClasspathEntry classpathEntry = JavaCore.newLibraryEntry(jarPath, srcJarPath, null);
					cpEntries.add(classpathEntry);
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
		}
		return cpEntries;
	}

	/**
	 * Takes the bundle's jar, or looks for "<pluginId>.jar" in the bundle folder, then a "bin" folder. Sources come from
	 * "<pluginId>src.zip", then a "src" folder, and are optional. Returns null when no binary
	 * exists or on any failure.
	 */
	private IClasspathEntry getPluginEntry(String pluginId) {
		try {
			Bundle bundle = Platform.getBundle(pluginId);
			// This is either the bundle's directory or, for a bundle installed as an archive, the
			// jar file itself.
			File pluginFolder = FileLocator.getBundleFile(bundle);
			// a bundle installed as a jar is itself the library
			File binaryFile = pluginFolder.isFile() ? pluginFolder : new File(pluginFolder, pluginId + ".jar");
			// Fallback order is "<pluginId>.jar" in the folder, then a "bin" directory. If neither
			// exists, null is returned and the caller adds no plugin entry.
			if (!binaryFile.exists())
				binaryFile = new File(pluginFolder, "bin");
			if (!binaryFile.exists()) {
				return null;
			}
			IPath binaryPath = new Path(binaryFile.getCanonicalPath());

			IPath srcPath = null;
			// When the bundle is a jar file, these paths sit beneath a file, so neither exists and
			// the entry gets no source attachment.
			File srcFile = new File(pluginFolder, pluginId + "src.zip");
			if (!srcFile.exists())
				srcFile = new File(pluginFolder, "src");
			if (srcFile.exists())
				srcPath = new Path(srcFile.getCanonicalPath());

			return JavaCore.newLibraryEntry(binaryPath, srcPath, null);
		} catch (Throwable e) {
			// Catching Throwable also covers Platform.getBundle returning null for an unknown id.
			// That null then fails inside getBundleFile and ends up here.
			return null;
		}
	}

	/**
	 * Unlike getJarEntries, this skips bundles that are not installed or have no lib entry, and it
	 * does not swallow errors. An IOException from toFileURL propagates to the caller. Paths are
	 * absolute but not canonical.
	 */
	public static List<String> getSharedLibDirsPaths() throws IOException {
		List<String> paths = new ArrayList<String>();
		for (String pluginId : COMMONS_LIB_PLUGIN_IDS) {
			Bundle bundle = Platform.getBundle(pluginId);
			if (bundle != null) {
				URL libUrl = bundle.getEntry("lib");
				if (libUrl != null) {
					paths.add(new File(FileLocator.toFileURL(libUrl).getFile()).getAbsolutePath());
				}
			}
		}

		return paths;
	}

	/**
	 * Returns the unmodifiable set built in the static block, so callers cannot add or remove ids.
	 * The three getters below work the same way.
	 */
	public static Set<String> getCommonsLibPluginIds() {
		return COMMONS_LIB_PLUGIN_IDS;
	}
	
	public static Set<String> getRuntimePluginIds() {
		return RUNTIME_PLUGIN_IDS;
	}
	
	public static Set<String> getMvcPluginIds() {
		return MVC_PLUGIN_IDS;
	}
	
	public static Set<String> getDefaultPluginComponentsIds() {
		return DEFAULT_PLUGIN_COMPONENTS_IDS;
	}
}
