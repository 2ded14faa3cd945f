/*
 * STAND-IN for the maker's cloud service client, which cannot be had. Only the members that
 * 016_startup calls.
 */
package com.cyderex.cloud;

public enum CloudServiceType {
	CYDEREX_CLOUD,
	AMAZON_ELASTIC_BEANSTALK,
	OPENSHIFT
}
