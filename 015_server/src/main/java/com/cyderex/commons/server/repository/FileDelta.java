/*
 * Pairs a file's status with its change type; getters only, while the package-private no-argument
 * constructor leaves both fields null for a JSON reader to fill.
 */
package com.cyderex.commons.server.repository;

/**
 * The change of one file between the client's statuses and the server directory. It travels as
 * JSON {"status":{"path":..,"checksum":..},"type":..} in the deltas of getFileDeltas and sync.
 */
public final class FileDelta {

	private FileStatus status;

	private FileDeltaType type;

	public FileDelta(final FileStatus status, final FileDeltaType type) {
		this.status = status;
		this.type = type;
	}

	FileDelta() {
	}

	public FileStatus getStatus() {
		return status;
	}

	public FileDeltaType getType() {
		return type;
	}
}
