package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Clipboard handler of the scenarios: a scenario is a named set of sequence flows (its flows
 * attribute holds their ids).
 */
public class ScenarioClipboardHandler extends AbstractBPMClipboardHandler {

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("flows", "Flows", false, //$NON-NLS-1$ //$NON-NLS-2$
				ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));
	}

	public ScenarioClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * The sequence flows of the scenario that exist, in the order of its flows attribute.
	 */
	public static Set<IFlowConnector> getFlowConnectors(IScenario scenario) {
		Set<IFlowConnector> connectors = new LinkedHashSet<IFlowConnector>();
		for (String id : StringUtils.split(scenario.valueOf("@flows"))) { //$NON-NLS-1$
			IMFElement elem = scenario.getElementById(id);
			if (elem instanceof IFlowConnector) {
				connectors.add((IFlowConnector) elem);
			}
		}
		return connectors;
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return Collections.emptyMap();
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
