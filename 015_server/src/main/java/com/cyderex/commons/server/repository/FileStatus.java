/*
 * Describes a file by its slash-separated path relative to a scanned root plus a content checksum,
 * and scans a directory tree into such descriptions. Two statuses are equal only when both path
 * and checksum match, which is how Repository decides that a file changed.
 */
package com.cyderex.commons.server.repository;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.hash.Funnels;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class FileStatus {

	private static final byte[] BLOB_PREFIX_BYTES = "blob ".getBytes(Charsets.UTF_8);

	private String path;

	private String checksum;

	FileStatus(String path, String checksum) {
		this.path = path;
		this.checksum = checksum;
	}

	FileStatus() {
	}

	public String getPath() {
		return path;
	}

	public String getChecksum() {
		return checksum;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof FileStatus) {
			FileStatus other = (FileStatus) obj;
			return Objects.equal(path, other.path) && Objects.equal(checksum, other.checksum);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(path, checksum);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this) //
				.add("path", path) //
				.add("checksum", checksum) //
				.toString();
	}

	public static List<FileStatus> getStatuses(final File dir) {
		List<FileStatus> statuses = Lists.newArrayList();
		// Example: scanning /srv/root finds /srv/root/a/b.txt and records path /a/b.txt, with a
		// leading slash and forward slashes on every platform.
		getStatuses(dir, dir.getAbsolutePath(), statuses);
		return statuses;
	}

	private static void getStatuses(final File dir, final String baseDir, final List<FileStatus> statuses) {
		File[] files = dir.listFiles();
		// listFiles returns null for a non-directory or on an I/O error, so such a directory
		// contributes nothing instead of failing the scan.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				getStatuses(f, baseDir, statuses);
			} else if (f.isFile()) {
				String path = f.getAbsolutePath().substring(baseDir.length());
				path = path.replace(File.separatorChar, '/');
				statuses.add(new FileStatus(path, getChecksum(f)));
			}
		}
	}

	private static String getChecksum(final File f) {
		try {
			return getChecksum(Files.asByteSource(f));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The checksum of a file's content, or of content such as an uploaded body. The source is read
	 * twice: once for its length, once for its bytes.
	 */
	static String getChecksum(final ByteSource content) throws IOException {
		Hasher hasher = Hashing.sha1().newHasher();
		hasher.putBytes(BLOB_PREFIX_BYTES);
		// Example: for the two-byte content hi, the hasher receives blob and a space, then 2, a
		// zero byte, then hi; the result is 40 lowercase hex characters.
		hasher.putString(Long.toString(content.size()), Charsets.UTF_8);
		hasher.putByte((byte) 0);
		content.copyTo(Funnels.asOutputStream(hasher));
		return hasher.hash().toString();
	}
}
