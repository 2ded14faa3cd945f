/*
 * Wraps a PatternConfiguration element that has no accessors of its own. Its public type
 * IPatternConfiguration selects the clipboard handler, and everything else is inherited from
 * WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IPatternConfiguration;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IPatternConfiguration}.
 */
public class PatternConfiguration extends WebMLElement implements IPatternConfiguration {

	public static final QName QNAME = getQName("PatternConfiguration");

	private static final Class<IPatternConfiguration> PUBLIC_TYPE = IPatternConfiguration.class;

	public PatternConfiguration(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IPatternConfiguration> getPublicType() {
		return PUBLIC_TYPE;
	}
}
