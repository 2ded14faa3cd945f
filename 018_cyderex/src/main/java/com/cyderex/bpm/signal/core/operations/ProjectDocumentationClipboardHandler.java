/*
 * Binds the bpmroles project-documentation clipboard handler to the signal model. The constructor
 * passes the signal model id. The override replaces the parent's child map with one that maps
 * "Documentation" to the signal model's own Documentation type.
 */
package com.cyderex.bpm.signal.core.operations;

import com.cyderex.bpm.signal.model.IDocumentation;
import com.cyderex.bpm.signal.model.IBPMSignalElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bpmroles handler of this container, on the "bpmsignal" model and its Documentation child type.
 */
public class ProjectDocumentationClipboardHandler extends
		com.cyderex.bpm.roles.core.operations.ProjectDocumentationClipboardHandler {

	/**
	 * Filled once in the static block and shared by all instances.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	static {
		CHILD_NODE_TYPES.put("Documentation", IDocumentation.class);
	}

	public ProjectDocumentationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType, IBPMSignalElement.MODEL_ID);
	}

	@Override
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}
}
