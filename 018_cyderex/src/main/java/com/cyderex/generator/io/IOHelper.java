/*
 * Static helpers that copy a directory tree through file filters and save or load a string map as
 * key=value lines. The prebuilt filters are name rules that can be passed to copyDirectory.
 * copyDirectory checks its arguments and then recurses through doCopyDirectory, and the
 * list-taking overload first ANDs its filters together. A copy skips any file whose target already
 * exists with the same last-modified time. serializeMap and deserializeMap form a pair: the reader
 * splits the writer's key=value lines, and both swallow I/O errors.
 */
package com.cyderex.generator.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class IOHelper {
	/**
	 * Rejects directories named CVS or .svn, using the commons-io SVN and CVS wrappers around a
	 * null filter, and accepts everything else.
	 */
	public static final IOFileFilter CVS_AWARE_FILTER;
	
	/**
	 * Rejects only directories named WEB-INF; a plain file with that name still passes.
	 */
	public static final IOFileFilter NO_WEB_INF_FILTER;

	/**
	 * Same as NO_WEB_INF_FILTER plus rejection of CVS directories; .svn directories are not
	 * excluded here.
	 */
	public static final IOFileFilter CVS_AWARE_NO_WEB_INF_FILTER;

	public static final IOFileFilter STYLE_DIR_FILTER;

	public static final IOFileFilter STYLE_FILE_FILTER;

	public static final IOFileFilter GENERATION_FILE_FILTER;

	public static final IOFileFilter LAYOUT_FILE_FILTER;
	
	public static final IOFileFilter THUMBS_FILE_FILTER;
	 
	static {
		CVS_AWARE_FILTER = FileFilterUtils.makeCVSAware(FileFilterUtils.makeSVNAware(null));
		NO_WEB_INF_FILTER = FileFilterUtils.notFileFilter(
				FileFilterUtils.andFileFilter(
						FileFilterUtils.directoryFileFilter(),
						FileFilterUtils.nameFileFilter("WEB-INF")));
		CVS_AWARE_NO_WEB_INF_FILTER = FileFilterUtils.makeCVSAware(NO_WEB_INF_FILTER);
		// Judges by name only, so a plain file called Units or CVS is rejected just like a
		// directory.
		STYLE_DIR_FILTER = new AbstractFileFilter() {
			public boolean accept(File dir, String name) {
				if (name.equals("Units")
						|| name.equals("META-INF")
						|| name.equals("CVS")
						|| name.equals(".svn")) {
					return false;
				}
				return true;
			}
		};
		// Rejects templates, XSL and .page files and a fixed set of descriptor names; every other
		// name passes.
		STYLE_FILE_FILTER = new AbstractFileFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(".template") 
						|| name.equals(".project")
						|| name.equals("Layout.xml")
						|| name.equals("plugin.xml")
						|| name.equals("about.html")
						|| name.endsWith(".xsl")
						|| name.endsWith(".page")) {
					return false;
				}
				return true;
			}
		};
		THUMBS_FILE_FILTER = new AbstractFileFilter() {
			
			public boolean accept(File dir, String name) { 
				
				// A units.css directly inside a css directory is rejected only when that css
				// directory's parent is wrdefault; with any other parent it is accepted without
				// reaching the Thumbs.db test. Example: wrdefault/css/units.css fails,
				// site/css/units.css passes.
				if(name.equals("units.css") && dir.getName().equals("css")) {
					
					File parentDir = dir.getParentFile();
					
					// With no parent, the units.css case falls through to the Thumbs.db test and
					// is accepted.
					if (parentDir != null) {
						return !parentDir.getName().equals("wrdefault");
					}
					
				}
				
				return !name.equals("Thumbs.db");
			}
			
		};
		GENERATION_FILE_FILTER = new AbstractFileFilter() {
			
			public boolean accept(File dir, String name) {
				
				if(name.equals("units.css") && dir.getName().equals("css")) {
					
					File parentDir = dir.getParentFile();
					if (parentDir != null) {
						return !parentDir.getName().equals("wrdefault");
					}
					
				}
				
				// Beyond the thumbs rule, files named web.xml are also dropped.
				return !(name.equals("Thumbs.db") || name.equals("web.xml"));
			}
			
		};
		LAYOUT_FILE_FILTER = new AbstractFileFilter() {
			
			public boolean accept(File dir, String name) {
				
				final File parentDir = dir.getParentFile();
				
				// Here the parent null check is part of the condition, so a parentless
				// css/units.css falls through to the checks below; jar and class files are
				// rejected as well.
				if(name.equals("units.css") && dir.getName().equals("css") && parentDir != null) {
					return !parentDir.getName().equals("wrdefault");
				}
					
				if(name.equals("Thumbs.db")) {
					return false;
				}
 
				return !(name.equals("web.xml") || name.endsWith(".jar") || name.endsWith(".class"));
			}
			
		};
	}

	private IOHelper() {
		super();
	}

	/**
	 * ANDs the filters in list order, e.g. [a, b, c] gives and(and(a, b), c). A single element is
	 * returned unchanged, and a null or empty list gives null, which doCopyDirectory treats as
	 * accept everything.
	 */
	private static IOFileFilter concatFileFilters(List<IOFileFilter> fileFilters) {
		IOFileFilter fileFilter = null;
		if (fileFilters != null && !fileFilters.isEmpty()) {
			Iterator<IOFileFilter> iter = fileFilters.iterator();
			fileFilter = iter.next();
			while (iter.hasNext()) {
				fileFilter = FileFilterUtils.andFileFilter(fileFilter, iter
						.next());
			}
		}
		return fileFilter;
	}

	public static void copyDirectory(File srcDir, File destDir,
			List<IOFileFilter> dirFilters, List<IOFileFilter> fileFilters)
			throws IOException {
		// The same combined filters serve both the top level and every subdirectory.
		IOFileFilter dirFilter = concatFileFilters(dirFilters);
		IOFileFilter fileFilter = concatFileFilters(fileFilters);
		copyDirectory(srcDir, destDir, dirFilter, dirFilter, fileFilter,
				fileFilter);
	}

	public static void copyDirectory(File srcDir, File destDir,
			IOFileFilter dirFilter, IOFileFilter fileFilter) throws IOException {
		copyDirectory(srcDir, destDir, dirFilter, dirFilter, fileFilter,
				fileFilter);
	}

	/**
	 * dirFilter and fileFilter apply only to the direct children of srcDir; deeper levels use
	 * subDirFilter and subFileFilter, because the recursion passes the sub filters in both
	 * positions. All checks run before any directory is created, so a bad source leaves the
	 * destination untouched.
	 */
	public static void copyDirectory(File srcDir, File destDir,
			IOFileFilter dirFilter, IOFileFilter subDirFilter,
			IOFileFilter fileFilter, IOFileFilter subFileFilter)
			throws IOException {
		if (srcDir == null) {
			throw new NullPointerException("Source must not be null");
		}
		if (destDir == null) {
			throw new NullPointerException("Destination must not be null");
		}
		if (!srcDir.exists()) {
			throw new FileNotFoundException("Source '" + srcDir
					+ "' does not exist");
		}
		if (!srcDir.isDirectory()) {
			throw new IOException("Source '" + srcDir
					+ "' exists but is not a directory");
		}
		// Compared by canonical path, so relative paths or links that name the same directory are
		// caught.
		if (srcDir.getCanonicalPath().equals(destDir.getCanonicalPath())) {
			throw new IOException("Source '" + srcDir + "' and destination '"
					+ destDir + "' are the same");
		}
		doCopyDirectory(srcDir, destDir, dirFilter, subDirFilter, fileFilter,
				subFileFilter);
	}

	private static void doCopyDirectory(File srcDir, File destDir,
			IOFileFilter dirFilter, IOFileFilter subDirFilter,
			IOFileFilter fileFilter, IOFileFilter subFileFilter)
			throws IOException {
		if (destDir.exists()) {
			if (!destDir.isDirectory()) {
				throw new IOException("Destination '" + destDir
						+ "' exists but is not a directory");
			}
		} else {
			if (!destDir.mkdirs()) {
				throw new IOException("Destination '" + destDir
						+ "' directory cannot be created");
			}
			// The time is copied only onto a newly created directory; an existing destination
			// keeps its own.
			destDir.setLastModified(srcDir.lastModified());
		}
		if (!destDir.canWrite()) {
			throw new IOException("Destination '" + destDir
					+ "' cannot be written to");
		}
		// listFiles returns null when the directory cannot be read, and this is reported as an
		// IOException rather than skipped.
		File[] files = srcDir.listFiles();
		if (files == null) {
			throw new IOException("Failed to list contents of " + srcDir);
		}
		for (int i = 0; i < files.length; i++) {
			// The target keeps the source name. The filters get the File itself, which
			// AbstractFileFilter hands on to accept(parent, name).
			File destFile = new File(destDir, files[i].getName());
			if (files[i].isDirectory()) {
				if (dirFilter == null || dirFilter.accept(files[i])) {
					doCopyDirectory(files[i], destFile, subDirFilter,
							subDirFilter, subFileFilter, subFileFilter);
				}
			} else {
				if (fileFilter == null || fileFilter.accept(files[i])) {
					// A file is copied when it is missing or its last-modified time differs;
					// FileUtils.copyFile keeps the source date, so repeating the copy of an
					// unchanged tree copies nothing.
					if (!destFile.exists()
							|| (destFile.lastModified() != files[i]
									.lastModified())) {
						FileUtils.copyFile(files[i], destFile);
					}
				}
			}
		}
	}
	
	public static void serializeMap(Map<String, String> map, File file) {
		// Old content is removed first, so a failed write leaves a missing or partial file rather
		// than the previous one.
		file.delete();
		BufferedWriter out = null;
		try {
			FileWriter fstream = new FileWriter(file);
			out = new BufferedWriter(fstream);
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// Entries are written in the map's iteration order. The reader splits at the first
				// '=' and trims each line, so a key containing '=', or surrounding spaces, do not
				// read back as written.
				out.write(entry.getKey() + "=" + entry.getValue() + SystemUtils.LINE_SEPARATOR);
			}		
		}
		catch (Exception e) {
			// write errors are ignored
		}
		finally {
			IOUtils.closeQuietly(out);			
		}
	}
	
	/**
	 * A missing or unreadable file yields an empty map, and when a key appears on several lines
	 * the last one wins.
	 */
	public static Map<String, String> deserializeMap(File file) {
		Map<String, String> result = new HashMap<String, String>();
		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader(file));
			String line = null;
			while (( line = input.readLine()) != null){
				if (StringUtils.isBlank(line)) {
					continue;
				}
				// The line is trimmed and split at the first '=', so the value may contain '=' or
				// be empty. A line with no '=' throws here, and reading stops with the entries
				// read before it kept.
				String trimmed = line.trim();
				int sep = trimmed.indexOf('=');
				result.put(trimmed.substring(0, sep), trimmed.substring(sep + 1));
			}
		}
		catch (Exception e) {
			// read errors are ignored; the entries read so far are returned
		}
		finally {
			IOUtils.closeQuietly(input);
		}
		return result;
	}
}
