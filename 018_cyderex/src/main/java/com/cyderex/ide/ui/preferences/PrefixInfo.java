/*
 * Holds a labelled key/value pair with an image, where only the value can change after
 * construction. The comparator orders instances by label ignoring case, while equals compares key
 * and value only, so label and image play no part in equality.
 */
package com.cyderex.ide.ui.preferences;

import java.util.Comparator;

import org.eclipse.swt.graphics.Image;

public class PrefixInfo {
	
	public static final Comparator<PrefixInfo> PREFIX_INFO_COMPARATOR = new Comparator<PrefixInfo>() {
		@Override
		public int compare(PrefixInfo info1, PrefixInfo info2) {
			return info1.getLabel().compareToIgnoreCase(info2.getLabel());
		}
	};

	private String label;
	private String key;
	private String value;
	private Image image;

	/**
	 * The copy shares the same Image object as the source.
	 */
	public PrefixInfo(PrefixInfo prefixInfo) {
		this(prefixInfo.label, prefixInfo.key, prefixInfo.value, prefixInfo.image);
	}
	
	public PrefixInfo(String label, String key, String value, Image image) {
		this.label = label;
		this.key = key;
		this.value = value;
		this.image = image;
	}

	public String getLabel() {
		return label;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public Image getImage() {
		return image;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PrefixInfo)){
			return false;
		}
		PrefixInfo info = (PrefixInfo) obj;
		if (key.equals(info.key) && value.equals(info.value)){
			return true;
		}
		return false;
	}

}
