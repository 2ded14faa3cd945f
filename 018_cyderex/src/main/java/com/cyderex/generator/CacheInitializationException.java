package com.cyderex.generator;

/**
 * Unchecked, so the cache accessors can throw it without declaring it. The constructor chosen
 * decides the message: key alone means missing, key with a value means duplicate, key with a cause
 * means the initializer failed.
 */
public class CacheInitializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Exception thrown when read access to an uninitialized key is tried or two
	 * initializations for the same key are provided.
	 * 
	 * @param key
	 */
	public CacheInitializationException(final String key) {
		super(new StringBuilder("The '").append(key).append("' entry has not been found into the generation cache").toString());
	}
	
	/**
	 * Exception thrown when read access to an uninitialized key is tried or two
	 * initializations for the same key are provided.
	 * 
	 * @param key
	 * @param oldValue
	 */
	public CacheInitializationException(final String key, final Object oldValue) {
		super(new StringBuilder("The '").append(key).append("' entry is being initialized more than once").toString());
	}
	
	/**
	 * Exception thrown when read access to an uninitialized key is tried or two
	 * initializations for the same key are provided.
	 * 
	 * @param entryKey
	 * @param cause
	 */
	public CacheInitializationException(final String entryKey, final Throwable cause) {
		// Here the key may be several keys joined by commas, as WRCache.getInitValue builds it,
		// e.g. "layouts,u1".
		super(new StringBuilder("Error initializing '").append(entryKey).append("' entry").toString(), cause);
	}
}
