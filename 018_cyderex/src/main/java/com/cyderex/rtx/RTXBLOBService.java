/*
 * Maps BLOB files to paths under one base directory and back. It also finds free file names in
 * each attribute's folder, makes files in its "tmp" folder, and copies BLOB contents to streams or
 * files. Paths kept in model objects are relative to the base and use "/" separators.
 */
package com.cyderex.rtx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stores BLOB values kept in files under the upload directory of the application; the model
 * objects hold the paths relative to it.
 */
public class RTXBLOBService {

	private final File baseDirectory;

	public RTXBLOBService(File baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public File getFile(String relativePath) {
		return new File(baseDirectory, relativePath);
	}

	/**
	 * @return the path of the file relative to the upload directory, with "/" separators
	 */
	public String getRelativePath(File file) throws RTXException {
		String base = baseDirectory.getAbsolutePath();
		String path = file.getAbsolutePath();
		// A file outside the base has no relative path, so it is refused.
		if (!path.startsWith(base)) {
			throw new RTXException("File " + file + " is not under " + baseDirectory);
		}
		// The extra character skips the separator after the base, e.g. base "/up" and file
		// "/up/a1/x.png" give "a1/x.png".
		return FilenameUtils.separatorsToUnix(path.substring(base.length() + 1));
	}

	/**
	 * A file that does not exist yet in the attribute's folder, with the given name where
	 * possible ("name", "name_1", ...).
	 */
	public synchronized File getNewFile(String name, String attributeId) throws RTXException {
		// The method is synchronized, so callers of this service check names one at a time; the
		// file itself is not created here.
		File dir = new File(baseDirectory, attributeId);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new RTXException("Could not create " + dir);
		}
		// Any directory part of the name is dropped, and a missing or empty name becomes "blob".
		String fileName = FilenameUtils.getName(name == null || name.length() == 0 ? "blob" : name);
		File f = new File(dir, fileName);
		// E.g. if "a.pdf" and "a_1.pdf" exist the loop returns "a_2.pdf"; a name with no extension
		// gets no dot, as in "notes_1".
		for (int i = 1; f.exists(); i++) {
			String ext = FilenameUtils.getExtension(fileName);
			f = new File(dir, FilenameUtils.getBaseName(fileName) + "_" + i + (ext.length() > 0 ? "." + ext : ""));
		}
		return f;
	}

	/** A new file of this name in the temporary directory of the uploads. */
	public File createTempFile(String fileName) {
		File dir = new File(baseDirectory, "tmp");
		dir.mkdirs();
		return new File(dir, fileName);
	}

	public File createTempFile(String prefix, String suffix) throws RTXException {
		try {
			File dir = new File(baseDirectory, "tmp");
			dir.mkdirs();
			return File.createTempFile(prefix, suffix, dir);
		} catch (IOException e) {
			throw new RTXException(e);
		}
	}

	/** Copies the content of the BLOB to the stream (left open). */
	public void writeBLOB(RTXBLOBData data, OutputStream out) throws RTXException {
		InputStream in = null;
		try {
			in = data.openFileInputStream();
			IOUtils.copy(in, out);
		} catch (IOException e) {
			throw new RTXException("Could not write " + data.getName(), e);
		} finally {
			// Only the input opened here is closed; the caller's stream stays open.
			IOUtils.closeQuietly(in);
		}
	}

	public void writeBLOB(RTXBLOBData data, File file) throws RTXException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = data.openFileInputStream();
			out = new FileOutputStream(file);
			IOUtils.copy(in, out);
		} catch (IOException e) {
			throw new RTXException("Could not write " + file, e);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}
}
