/*
 * Lets the file changes of an operation chain be undone. Callers record the paths they add and the
 * paths to remove, and back up a file before they overwrite it. commit deletes the pending
 * removals and drops the backups. rollback deletes the added files and copies each backup over its
 * original. Both end by clearing all lists, so the same object can record a new round.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXTransaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The file side of an operation chain: files written by the chain are deleted on rollback;
 * files overwritten are backed up first and restored on rollback; files to remove are
 * deleted only on commit.
 */
public class FileTransaction implements RTXTransaction {

	private final RTXBLOBService blobService;

	/**
	 * Paths are resolved to files through the BLOB service only when the transaction ends.
	 */
	private final List addedFiles = new ArrayList();

	private final List filesToRemove = new ArrayList();

	/**
	 * Maps each original file to its backup; insertion order makes restores run in the order the
	 * backups were made.
	 */
	private final Map backups = new LinkedHashMap();

	public FileTransaction(RTXBLOBService blobService) {
		this.blobService = blobService;
	}

	/** A file (path relative to the upload directory) written by the chain. */
	public void addAddedFile(String relativePath) {
		addedFiles.add(relativePath);
	}

	/** A file (path relative to the upload directory) to delete when the chain commits. */
	public void addFileToRemove(String relativePath) {
		filesToRemove.add(relativePath);
	}

	/** Keeps a copy of a file about to be overwritten. */
	public void backupFile(File file) throws RTXException {
		// Only the first backup of a file is kept, so rollback brings back its state before the
		// chain's first overwrite; a file that does not exist needs no backup.
		if (!file.isFile() || backups.containsKey(file)) {
			return;
		}
		try {
			// The copy is created in the same directory as the original.
			File backup = File.createTempFile("backup", ".tmp", file.getParentFile());
			FileUtils.copyFile(file, backup);
			backups.put(file, backup);
		} catch (IOException e) {
			throw new RTXException("Could not back up " + file, e);
		}
	}

	public void commit() {
		for (Iterator it = filesToRemove.iterator(); it.hasNext();) {
			// Removals happen only here, so a rollback leaves these files in place.
			blobService.getFile((String) it.next()).delete();
		}
		for (Iterator it = backups.values().iterator(); it.hasNext();) {
			((File) it.next()).delete();
		}
		clear();
	}

	public void rollback() {
		for (Iterator it = addedFiles.iterator(); it.hasNext();) {
			blobService.getFile((String) it.next()).delete();
		}
		try {
			for (Iterator it = backups.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				// Copies the backup over the original, then deletes the backup.
				FileUtils.copyFile((File) e.getValue(), (File) e.getKey());
				((File) e.getValue()).delete();
			}
		} catch (IOException e) {
			// Unchecked, since rollback declares no exception; the finally block still clears all
			// lists.
			throw new IllegalStateException("Could not restore a file", e);
		} finally {
			clear();
		}
	}

	public void dispose() {
		clear();
	}

	private void clear() {
		addedFiles.clear();
		filesToRemove.clear();
		backups.clear();
	}
}
