/*
 * Checked exception carrying a CLIENT or SERVER classification, which ServerExceptionMapper turns
 * into a 400 or 500 response with the message as body.
 */
package com.cyderex.commons.server;

public final class ServerException extends Exception {

	private static final long serialVersionUID = 9111858448170291446L;

	public enum Type {
		CLIENT, SERVER
	}

	private final Type type;

	public ServerException(final String msg, final Type type) {
		super(msg);
		this.type = type;
	}

	public ServerException(final String msg, final Throwable cause, final Type type) {
		super(msg, cause);
		this.type = type;
	}

	public ServerException(final Throwable cause, final Type type) {
		super(cause);
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
