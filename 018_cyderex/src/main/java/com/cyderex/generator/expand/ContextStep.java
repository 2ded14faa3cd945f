/*
 * Identifies one step of a context by its miuId string, which is required, and compares, hashes
 * and prints by that id alone.
 */
package com.cyderex.generator.expand;

import java.security.InvalidParameterException;

import org.apache.commons.lang.ObjectUtils;

public class ContextStep {

	public final String miuId;
	
	public ContextStep(String miuId) {
		// Rejecting null here lets hashCode call miuId.hashCode without a check.
		if(miuId == null) throw new InvalidParameterException("Missing required miuId parameter");
		this.miuId = miuId;
	}
		
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(!(obj instanceof ContextStep)) return false;
		return ObjectUtils.equals(miuId, ((ContextStep) obj).miuId);
	}
	
	@Override
	public int hashCode() {
		return miuId.hashCode();
	}

	@Override
	public String toString() {
		return miuId;
	}

}
