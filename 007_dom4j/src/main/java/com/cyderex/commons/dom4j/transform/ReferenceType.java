package com.cyderex.commons.dom4j.transform;

/**
 * A enumeration of the types of the token references.
 * 
 */
public enum ReferenceType {

	/**
	 * When this value is assigned to a token reference it means that the value
	 * of the affected node depends on the declared token. Changes to the
	 * declared token should trigger an update to the value of the affected
	 * node.
	 */
	CERTAIN,
	
	/**
	 * When this value is assigned to a token reference it means that the value
	 * of the affected node may depend on the declared token. The value of the
	 * affected node should be updated only if another certain references is
	 * found.
	 */
	INDICATIVE

}
