/*
 * Reads and writes a properties file in a target project that maps each source project's name to
 * the id prefix chosen when importing from it. loadProjectImportProperties returns the current
 * map. getIdCandidatePrefix reuses the stored prefix or picks a random free one.
 * saveProjectImportProperties records the chosen prefix and writes the file back.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.collections.SortedProperties;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class ProjectImportPropertiesHelper {

	private ProjectImportPropertiesHelper() {
	}

	/**
	 * Returns an empty map when the file does not exist. A failure while reading the contents is
	 * ignored, so the caller gets whatever was loaded before it; other failures are logged.
	 */
	public static final SortedProperties loadProjectImportProperties(IProject tgxPrj) {
		SortedProperties props = new SortedProperties();
		try {
			IFile propsFile = tgxPrj.getFile(PROJECT_IMPORT_PROPERTIES_FILENAME);
			if (propsFile.exists()) {
				InputStream inStream = null;
				try {
					inStream = propsFile.getContents();
					props.load(inStream);
				} catch (Throwable e) {
				} finally {
					IOUtils.closeQuietly(inStream);
				}
			}
		} catch (Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
		return props;
	}

	public static String getIdCandidatePrefix(SortedProperties props, IProject srcPrj) {
		String sourceProjectName = srcPrj.getName();
		String prefix = (String) props.get(sourceProjectName);
		if (!StringUtils.isBlank(prefix)) {
			return prefix;
		}
		// Without a stored prefix, one value is drawn at random from the list getFreeSuffixes
		// returns; an empty list makes RandomUtils.nextInt throw.
		List<String> freeValues = AbstractMFIdProvider.getFreeSuffixes(props, "");
		int index = RandomUtils.nextInt(freeValues.size());
		prefix = freeValues.get(index);
		return prefix;
	}

	public static void saveProjectImportProperties(IProject tgxPrj, IProject srcPrj,
			SortedProperties props, String idPrefix) {
		try {
			String sourceProjectName = srcPrj.getName();
			String oldPrefix = (String) props.get(sourceProjectName);
			// When the stored prefix already equals idPrefix, nothing is written. Otherwise props
			// is updated in place, serialised into memory, and the file is replaced or created.
			// Errors are logged, not thrown.
			if (oldPrefix != null && oldPrefix.equals(idPrefix)) {
				return;
			}
			props.put(sourceProjectName, idPrefix);
			IFile propsFile = tgxPrj.getFile(PROJECT_IMPORT_PROPERTIES_FILENAME);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			props.store(out, "CydeRex project import properties");
			InputStream in = new ByteArrayInputStream(out.toByteArray());
			if (propsFile.exists()) {
				propsFile.setContents(in, true, true, null);
			} else {
				propsFile.create(in, true, null);
			}
			out.close();
		} catch (Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
	}

	private static final String PROJECT_IMPORT_PROPERTIES_FILENAME = "ProjectImport.properties";
}
