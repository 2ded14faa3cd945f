/*
 * Immutable holder for the security settings that SecurityHelper and the resource servlet read:
 * switches for URL and BLOB protection, plus the digest id, session flag, provider class and
 * algorithm. toString joins every field as name=value pairs separated by "|".
 */
package com.cyderex.struts.security;

import org.apache.commons.lang.StringUtils;

public class SecurityInfo {
	
	public final boolean protectURL;
	public final boolean protectBLOB;
	public final String digestId;
	public final boolean digestWithSession;
	public final String digestProviderCLass;
	public final String digestAlgorithm;	

	public SecurityInfo(boolean protectURL, boolean protectBLOB, String digestId, boolean digestWithSession, String digestProviderCLass, String digestAlgorithm) {
		this.protectURL = protectURL;
		this.protectBLOB = protectBLOB;
		this.digestId = digestId;
		this.digestWithSession = digestWithSession;
		this.digestProviderCLass = digestProviderCLass;
		this.digestAlgorithm = digestAlgorithm;
	}
	
	public String toString(){
		return new StringBuffer("protectURL=")
		.append(protectURL)
		.append("|protectBLOB=")
		.append(protectBLOB)
		.append("|digestId=")
		.append(digestId)
		.append("|digestWithSession=")
		.append(digestWithSession)
		.append("|digestProviderCLass=")
		.append(digestProviderCLass)
		.append("|digestAlgorithm=")
		.append(digestAlgorithm).toString();
	}
	
	public boolean useCRC(){
		// Blank means null, empty or whitespace only, so this is true whenever no digest provider
		// class is configured.
		return StringUtils.isBlank(digestProviderCLass);
	}
}
