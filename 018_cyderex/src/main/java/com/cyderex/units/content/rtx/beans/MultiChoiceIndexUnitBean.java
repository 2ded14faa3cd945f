/*
 * Stores the row keys and the keys checked beforehand as string arrays in the inherited map, under
 * "key" and "checked", and reads them back by cast.
 */
package com.cyderex.units.content.rtx.beans;

/**
 * Bean of the multi-choice index unit: an index unit bean with the composite keys of the rows
 * ("key") and the keys of the rows checked beforehand ("checked").
 */
public class MultiChoiceIndexUnitBean extends IndexUnitBean {

	private static final long serialVersionUID = 1L;

	public String[] getChecked() {
		return (String[]) get("checked");
	}

	public void setChecked(String[] checked) {
		put("checked", checked);
	}

	public String[] getKey() {
		return (String[]) get("key");
	}

	public void setKey(String[] key) {
		put("key", key);
	}
}
