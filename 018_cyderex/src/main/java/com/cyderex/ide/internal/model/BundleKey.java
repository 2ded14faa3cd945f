/*
 * Exposes a model "BundleKey" element; it adds only its qualified name and public type to the
 * shared base class.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IBundleKey;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IBundleKey}.
 */
public class BundleKey extends WebMLElement implements IBundleKey {

	/**
	 * Qualified element name this class is bound to.
	 */
	public static final QName QNAME = getQName("BundleKey");

	private static final Class<IBundleKey> PUBLIC_TYPE = IBundleKey.class;

	public BundleKey(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IBundleKey> getPublicType() {
		return PUBLIC_TYPE;
	}
}
