/*
 * Immutable scheme and identifier pair with value equality, so it can serve as a map key; toString
 * joins the two with a colon.
 */
package com.cyderex.debug;

/**
 * Names a model element in the debugger's messages, as "scheme:identifier". The schemes used are
 * "id" (the identifier is an element id) and "inparam" (a unit input parameter; the identifier is
 * "unitId/parameterName").
 */
public final class ModelURI {

	private final String scheme;

	private final String identifier;

	public ModelURI(String scheme, String identifier) {
		this.scheme = scheme;
		this.identifier = identifier;
	}

	public String getScheme() {
		return scheme;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ModelURI))
			return false;
		ModelURI other = (ModelURI) obj;
		// Either part may be null: two nulls compare equal, and toString then prints "null", as in
		// "id:null".
		return java.util.Objects.equals(scheme, other.scheme) && java.util.Objects.equals(identifier, other.identifier);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(scheme, identifier);
	}

	@Override
	public String toString() {
		return scheme + ":" + identifier;
	}
}
