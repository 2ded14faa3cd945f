/*
 * Supplies fixed option lists for blob storage, upload policy, delete policy and encryption. The
 * getters return the static arrays themselves, not copies.
 */
package com.cyderex.ide.ui.properties;

public class MappingPropertyHelper {
	private static final String[] BLOB_STORAGES = { "file", "database" };
	private static final String[] UPLOAD_POLICIES = { "managed", "overwrite", "no action" };
	private static final String[] DELETE_POLICIES = { "no action", "delete" };
	private static final String[] ENCRYPTIONS = { "none" };
	
	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private MappingPropertyHelper() {
		super();
	}

	public static final String[] getBlobStorages(){
		return BLOB_STORAGES;
	}

	public static final String[] getUploadPolicies(){
		return UPLOAD_POLICIES;
	}

	public static final String[] getDeletePolicies(){
		return DELETE_POLICIES;
	}
	
	public static final String[] getEncryptions(){
		return ENCRYPTIONS;
	}
	

	
}
