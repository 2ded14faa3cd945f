/*
 * One comparison message with a flag that is true for invalid details and false for info ones;
 * toString gives the text, so lists of details print directly.
 */
package com.cyderex.units.bpm.metadata;

class MetadataDetail {
	
	public final String descr;
	public final boolean problem;
	
	private MetadataDetail(String descr, boolean problem) {
		this.descr = descr;
		this.problem = problem;
	}
	
	public static final MetadataDetail info(String descr) {
		return new MetadataDetail(descr, false);
	}
	
	public static final MetadataDetail invalid(String descr) {
		return new MetadataDetail(descr, true);
	}
	
	public boolean isProblem() {
		return problem;
	}
	
	public String toString() {
		return descr;
	}

}
