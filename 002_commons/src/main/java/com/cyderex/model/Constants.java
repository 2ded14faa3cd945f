/*
 * A holder for shared model constants; the private constructor stops anyone making an instance.
 */
package com.cyderex.model;

/**
 * Constants shared by the models.
 */
public final class Constants {

	/**
	 * Separates the ids of a path of ids, e.g. "sv1#page1": the part after the last separator is
	 * the final id.
	 */
	public static final String ID_SEPARATOR_PATH = "#";

	private Constants() {
	}
}
