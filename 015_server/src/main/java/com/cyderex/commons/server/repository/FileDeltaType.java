/*
 * Change kinds; each REMOTE_ variant means the repository already holds the file's content.
 */
package com.cyderex.commons.server.repository;

public enum FileDeltaType {
	ADD, //
	REMOTE_ADD, //
	REMOTE_UPDATE, //
	UPDATE, //
	DELETE
}
