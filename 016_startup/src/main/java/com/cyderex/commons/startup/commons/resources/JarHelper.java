/*
 * Creates zip or jar archives from files and folders and extracts archives into a folder, copying
 * data with commons-io. makeJar walks folders recursively and names each entry by its path inside
 * the folder; addEntry streams one file into the open archive. unjarDir checks each entry's
 * canonical path against the destination before writing it, and getManifest reads only the
 * manifest.
 */
package com.cyderex.commons.startup.commons.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Packs files into jar or zip archives and unpacks them.
 */
public final class JarHelper {
	private static final String MANIFEST_ENTRY = "META-INF/MANIFEST.MF"; //$NON-NLS-1$

	private JarHelper() {
	}

	/** The manifest of the jar, or null when it has none. */
	public static Manifest getManifest(File jarFile) throws IOException {
		JarFile jar = new JarFile(jarFile);
		try {
			return jar.getManifest();
		} finally {
			jar.close();
		}
	}

	/**
	 * Writes the sources into target: a file goes in under its name, a folder's content under its
	 * path inside the folder. With zip a plain zip is written (no manifest); otherwise a jar with
	 * the given manifest, which then replaces any manifest among the sources.
	 */
	public static void makeJar(File[] sources, File target, Manifest manifest, boolean zip) throws IOException {
		OutputStream fileOut = new FileOutputStream(target);
		try {
			// A jar stream is used only when a manifest is given and zip is false. JarOutputStream
			// writes that manifest as an entry of its own, so skipManifest drops any
			// META-INF/MANIFEST.MF found in a source folder to avoid a duplicate entry.
			ZipOutputStream out = zip || manifest == null ? new ZipOutputStream(fileOut) : new JarOutputStream(fileOut, manifest);
			boolean skipManifest = !zip && manifest != null;
			for (File source : sources) {
				if (source.isDirectory()) {
					// A null extension filter with recursion lists every file but no directories,
					// so empty folders are not archived.
					for (File child : FileUtils.listFiles(source, null, true)) {
						// For the folder /tmp/src and the file /tmp/src/a/b.txt, relativizing
						// their URIs gives "a/b.txt" with forward slashes on every platform, as
						// zip entry names need.
						String name = source.toURI().relativize(child.toURI()).getPath();
						if (!(skipManifest && MANIFEST_ENTRY.equals(name)))
							addEntry(out, name, child);
					}
				} else {
					addEntry(out, source.getName(), source);
				}
			}
			// finish writes the end of the archive without closing the stream; the file stream
			// itself is closed in finally.
			out.finish();
		} finally {
			fileOut.close();
		}
	}

	private static void addEntry(ZipOutputStream out, String name, File file) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(file.lastModified());
		out.putNextEntry(entry);
		InputStream in = new FileInputStream(file);
		try {
			IOUtils.copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	/** Extracts every entry of the archive below destDir; an entry that would land outside it is refused. */
	public static void unjarDir(File jarFile, File destDir) throws IOException {
		ZipFile zip = new ZipFile(jarFile);
		try {
			// The trailing separator keeps a sibling such as /dest-other from passing the prefix
			// test for /dest.
			String root = destDir.getCanonicalPath() + File.separator;
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File file = new File(destDir, entry.getName());
				// Canonical paths resolve ".." and symbolic links, so an entry such as "../x"
				// throws; entries read before it have already been extracted.
				if (!file.getCanonicalPath().startsWith(root))
					throw new IOException("Entry outside the target folder: " + entry.getName()); //$NON-NLS-1$
				if (entry.isDirectory()) {
					// Directory entries only create folders; copyInputStreamToFile creates missing
					// parent folders, so archives without directory entries still extract.
					file.mkdirs();
					continue;
				}
				InputStream in = zip.getInputStream(entry);
				try {
					FileUtils.copyInputStreamToFile(in, file);
				} finally {
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
