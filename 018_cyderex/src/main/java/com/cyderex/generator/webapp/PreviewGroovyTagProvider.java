/*
 * Maps namespaced tag names to preview template files under the plugin's Tags directory. For
 * "ui:button", the subdirectory is ui and the files are button.preview.start.tag,
 * button.preview.end.tag and button.config.tag. init must run before any lookup, because it sets
 * the base directory and the cache of prefix directories.
 */
package com.cyderex.generator.webapp;

import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.generator.helpers.XMLUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class PreviewGroovyTagProvider implements IGroovyTagProvider {

	private File tagsDir;
	private Map<String, File> tagDirs;

	public void init(Map params) {
		tagsDir = new File((String) params.get("webappPluginDir") + File.separatorChar + "Tags");
		tagDirs = new HashMap<String, File>();
	}

	public File getStartTagFile(String tagName) {
		int index = tagName.indexOf(':');
		// A name with no colon, or one that starts with a colon, yields null.
		if (index > 0) {
			File tagDir = getTagDir(tagName.substring(0, index));
			if (tagDir != null) {
				File tagFile = new File(tagDir, tagName.substring(index + 1) + ".preview.start.tag");
				if (tagFile.exists() && tagFile.isFile()) {
					return tagFile;
				}
			}
		}

		return null;
	}

	public File getEndTagFile(String tagName) {
		int index = tagName.indexOf(':');
		if (index > 0) {
			File tagDir = getTagDir(tagName.substring(0, index));
			if (tagDir != null) {
				File tagFile = new File(tagDir, tagName.substring(index + 1) + ".preview.end.tag");
				if (tagFile.exists() && tagFile.isFile()) {
					return tagFile;
				}
			}
		}

		return null;
	}
	
	public Element getConfig(String tagName) {
		int index = tagName.indexOf(':');
		if (index > 0) {
			File tagDir = getTagDir(tagName.substring(0, index));
			if (tagDir != null) {
				File tagFile = new File(tagDir, tagName.substring(index + 1) + ".config.tag");
				if (tagFile.exists() && tagFile.isFile()) {
					try {
						// A parse failure is printed and the method then returns null.
						return XMLUtils.parseXMLFile(tagFile, null).getRootElement();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}

		return null;
	}
	private File getTagDir(String prefix) {
		// Misses are cached as null too, so each prefix is checked on disk only once and a folder
		// created later is not seen.
		if (tagDirs.containsKey(prefix)) {
			return tagDirs.get(prefix);
		}

		File tagDir = new File(tagsDir, prefix);
		if (tagDir.exists()) {
			tagDirs.put(prefix, tagDir);
			return tagDir;
		}

		tagDirs.put(prefix, null);
		return null;
	}
}
