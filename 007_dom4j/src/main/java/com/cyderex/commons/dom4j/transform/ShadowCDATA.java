/*
 * Shadows a dom4j CDATA section, taking all its text tracking from ShadowCharacterData.
 */
package com.cyderex.commons.dom4j.transform;

import org.dom4j.CDATA;

final class ShadowCDATA extends ShadowCharacterData<CDATA> implements CDATA {

	/**
	 * @see AbstractShadowNode
	 */
	ShadowCDATA(final CDATA aCDATA) {
		super(aCDATA);
	}

}
