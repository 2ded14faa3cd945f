/*
 * String-keyed preference access: read, write or reset a named value.
 */
package com.cyderex.commons.mf.contributors;

public interface IPreferenceStoreContributor {
	String getString(String name);
	void setValue(String name, String value);
	void setToDefault(String name);
}
