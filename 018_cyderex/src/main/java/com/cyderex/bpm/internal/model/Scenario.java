/*
 * Wraps a Scenario element; IScenario gets a dedicated ScenarioClipboardHandler in
 * BPMModelInitializer.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IScenario;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Scenario element (IScenario).
 */
public class Scenario extends BPMElement implements IScenario {

	public static final QName QNAME = getQName("Scenario");

	private static final Class<IScenario> PUBLIC_TYPE = IScenario.class;

	public Scenario(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IScenario> getPublicType() {
		return PUBLIC_TYPE;
	}
}
