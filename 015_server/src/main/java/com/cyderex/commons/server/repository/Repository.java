/*
 * Content-addressed store of file bodies under rootDir/objects, keyed by checksum and sharded into
 * subdirectories named by its first two characters. getFileDeltas compares two FileStatus lists
 * into deltas, marking which contents are already stored, and sync replays deltas into a directory
 * from stored content, so the object for every non-DELETE delta must be put before sync runs.
 */
package com.cyderex.commons.server.repository;

import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Repository {

	private final File objectsDir;

	public Repository(final File rootDir) {
		this.objectsDir = new File(rootDir, "objects");
		// mkdirs also creates rootDir if needed; put relies on this directory existing, since it
		// creates only the one-level shard below it.
		this.objectsDir.mkdirs();
	}

	public ByteSource get(final String checksum) {
		if (!contains(checksum)) {
			// Absent content gives null rather than an exception.
			return null;
		}
		return Files.asByteSource(getFile(checksum));
	}

	public void put(final String checksum, final ByteSource input) throws IOException {
		File output = getFile(checksum);
		output.getParentFile().mkdir();
		input.copyTo(Files.asByteSink(output));
	}

	public boolean contains(final String checksum) {
		return getFile(checksum).exists();
	}

	public List<FileDelta> getFileDeltas(final List<FileStatus> localStatuses, final List<FileStatus> remoteStatuses) {
		List<FileDelta> result = Lists.newArrayList();
		
		Map<String, FileStatus> remoteFiles = new HashMap<String, FileStatus>();
		for (FileStatus status : remoteStatuses) {
			remoteFiles.put(status.getPath(), status);
		}
		
		Map<String, FileStatus> localFiles = new HashMap<String, FileStatus>();
		for(FileStatus status : localStatuses) {
			localFiles.put(status.getPath(), status);
		}
		
		// Each list is keyed by path, so a duplicate path within one list keeps its last entry;
		// deltas come out in HashMap order, not input order.
		for (Map.Entry<String, FileStatus> entry : localFiles.entrySet()) {
			FileStatus localFile = entry.getValue();
			FileStatus remoteFile = remoteFiles.get(entry.getKey());
			// Example: a new local path whose checksum is already stored becomes REMOTE_ADD,
			// otherwise ADD; changed files split into REMOTE_UPDATE and UPDATE the same way.
			if (remoteFile == null) {
				if (contains(localFile.getChecksum())) {
					result.add(new FileDelta(localFile, FileDeltaType.REMOTE_ADD));
				} else {
					result.add(new FileDelta(localFile, FileDeltaType.ADD));
				}
				continue;
			} 
			if (!localFile.equals(remoteFile)) {
				if (contains(localFile.getChecksum())) {
					result.add(new FileDelta(localFile, FileDeltaType.REMOTE_UPDATE));
				} else {
					result.add(new FileDelta(localFile, FileDeltaType.UPDATE));
				}
			}
		}
		
		for (Map.Entry<String, FileStatus> entry : remoteFiles.entrySet()) {
			// Paths that only the remote side has become DELETE, carrying the remote status.
			if (!localFiles.containsKey(entry.getKey())) {
				result.add(new FileDelta(entry.getValue(), FileDeltaType.DELETE));
			}
		}

		return result; 
	}
	
	public void sync(final List<FileDelta> deltas, final File dir) throws IOException {
		for (FileDelta delta : deltas) {
			File file = new File(dir, delta.getStatus().getPath());
			// Each delta path must normalize to somewhere strictly inside dir, so a path such as
			// /../x is refused before that delta writes anything.
			if (!isWithin(dir, file)) {
				throw new IOException("Path outside of " + dir + ": " + delta.getStatus().getPath());
			}
			file.getParentFile().mkdirs();
			String checksum = delta.getStatus().getChecksum();
			switch (delta.getType()) {
			case ADD:
			case REMOTE_ADD:
			case REMOTE_UPDATE:
			case UPDATE:
				get(checksum).copyTo(Files.asByteSink(file));
				break;
			case DELETE:
				file.delete();
				break;
			}
		}
	}

	private File getFile(final String checksum) {
		// Example: checksum ab12 maps to objects/ab/ab12; a checksum shorter than two characters
		// throws from substring, and one such as .. normalizes outside objects and is rejected
		// below.
		File parentDir = new File(objectsDir, checksum.substring(0, 2));
		File file = new File(parentDir, checksum);
		if (!isWithin(objectsDir, parentDir) || !isWithin(parentDir, file)) {
			throw new IllegalArgumentException("Invalid checksum: " + checksum);
		}
		return file;
	}

	private static boolean isWithin(final File baseDir, final File file) {
		Path base = baseDir.toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		// A path equal to the base counts as outside, so a target can never be the base directory
		// itself.
		return target.startsWith(base) && !target.equals(base);
	}
}
