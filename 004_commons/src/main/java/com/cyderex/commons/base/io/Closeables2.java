/*
 * Only static helpers; the private constructor prevents instances.
 */
package com.cyderex.commons.base.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Helpers on {@link Closeable}s.
 */
public final class Closeables2 {

	private Closeables2() {
	}

	/**
	 * Closes {@code closeable} if it is not null, ignoring any {@link IOException}.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			// Only IOException is swallowed; a RuntimeException thrown by close still propagates.
			closeable.close();
		} catch (IOException e) {
			// ignored: the caller has nothing left to do with the stream
		}
	}
}
