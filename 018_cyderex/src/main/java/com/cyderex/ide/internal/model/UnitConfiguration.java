/*
 * Wraps a layout:UnitConfiguration element, which Page and SiteView list from their children of
 * that name. It adds nothing beyond the public type that selects its clipboard handler.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IUnitConfiguration;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IUnitConfiguration}.
 */
public class UnitConfiguration extends WebMLElement implements IUnitConfiguration {

	public static final QName QNAME = getQName("layout:UnitConfiguration");

	private static final Class<IUnitConfiguration> PUBLIC_TYPE = IUnitConfiguration.class;

	public UnitConfiguration(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IUnitConfiguration> getPublicType() {
		return PUBLIC_TYPE;
	}
}
