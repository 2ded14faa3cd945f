package com.cyderex.commons.dom4j.transform;

/**
 * Enum for the scope a declared token can be referenced by other nodes.
 * 
 */
public enum Scope {
	
	/** The declared token can be referenced by nodes in the declarer document. */
	DOCUMENT,

	/** The declared token can be referenced by nodes in any document. */
	UNIVERSE;

}
