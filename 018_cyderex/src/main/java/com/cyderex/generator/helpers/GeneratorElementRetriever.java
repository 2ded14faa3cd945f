/*
 * Looks up model elements by id and resolves style and unit directories by name, building each
 * lookup table lazily on first use. Ids resolve through the map stored under "elementsById" in the
 * shared WRCache, and reset() discards that map so the next lookup reads it again. The directory
 * maps are built once from the paths given at construction, and reset() does not clear them.
 */
package com.cyderex.generator.helpers;

import com.cyderex.generator.WRCache;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class GeneratorElementRetriever implements IElementRetriever {
	private WRCache wr = null;

	private Map<String, Element> idMap = null;

	private Map<String, File> styleDirs = null;

	private Map<String, File> unitDirs = null;

	/**
	 * Alternating name and path entries, for example {"styleMobile", "/a", "styleWeb", "/b"},
	 * which initStyleDirs() reads in pairs.
	 */
	private String[] styleNamesAndDirPaths;

	private String[] unitDirPaths;

	public GeneratorElementRetriever(
			String[] styleDirPaths, String[] unitDirPaths, WRCache wr) {
		super();
		this.wr = wr;
		this.styleNamesAndDirPaths = styleDirPaths;
		this.unitDirPaths = unitDirPaths;
	}

	/**
	 * @param styleDirPaths  A '|'-separated list of elements such as styleMobile|path1|styleWeb|path2
	 */
	public GeneratorElementRetriever(String styleDirPaths,
			String unitDirPaths, WRCache wr) {
		// A null argument becomes an empty string and then an empty array, so the maps built later
		// are empty instead of failing.
		this(StringUtils.split(StringUtils.defaultString(styleDirPaths), '|'), StringUtils
				.split(StringUtils.defaultString(unitDirPaths), '|'), wr);
	}

	public Element getById(String id) {
		if (idMap == null) {
			// Cached after the first non-null read. If the cache yields null, the exception below
			// is thrown and the next call tries again.
			idMap = (Map<String, Element>) wr.getRequired("elementsById");
		}
		if (idMap == null) {
			throw new IllegalArgumentException(
					"getById() invoked too early: the map 'wr' does not contain a map named 'elementsById'");
		}
		return idMap.get(id);
	}

	@Override
	public File getStyleDirectory(String styleName) {
		if (styleDirs == null)
			initStyleDirs();
		return styleDirs.get(styleName);
	}

	@Override
	public File getUnitDirectory(String unitTypeName) {
		if (unitDirs == null)
			initUnitDirs();
		return unitDirs.get(unitTypeName);
	}

	private void initStyleDirs() {
		styleDirs = new HashMap<String, File>();
		// Steps two entries at a time, and the i + 1 bound ignores a trailing name that has no
		// path. Paths that are not existing directories are left out, so lookups for those names
		// return null.
		for (int i = 0; i + 1 < styleNamesAndDirPaths.length; i = i + 2) {
			String styleName = styleNamesAndDirPaths[i];
			String dirPath = styleNamesAndDirPaths[i + 1];
			File styleDir = new File(dirPath);
			if (styleDir.exists() && styleDir.isDirectory())
				styleDirs.put(styleName, styleDir);
		}
	}

	private void initUnitDirs() {
		unitDirs = new HashMap<String, File>();
		for (String dirPath : unitDirPaths) {
			File unitsDir = new File(dirPath, "Units");
			// listFiles returns null when the Units directory is missing or cannot be listed,
			// which is why the result is checked below.
			File[] dirs = unitsDir.listFiles((FileFilter) FileFilterUtils.directoryFileFilter());
			if (dirs != null) {
				for (File unitDir : dirs) {
					File unitXMLFile = new File(unitDir + "/Unit.xml");
					// Only subdirectories that hold a Unit.xml file count. A later path with a
					// directory of the same name overwrites the earlier entry.
					if (unitXMLFile.exists() && unitXMLFile.isFile())
						unitDirs.put(unitDir.getName(), unitDir);
				}
			}
		}
	}

	@Override
	public void reset() {
		idMap = null;
	}

}
