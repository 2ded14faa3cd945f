/*
 * Binds the clipboard to deployment plans and declares two attributes to copy: the plan's name as
 * a plain setting and its task order as an id-reference list. The public label map is derived from
 * that same descriptor list.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IDeploymentPlan;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of deployment plans: their name and the order of their tasks.
 */
public class DeploymentPlanClipboardHandler extends AbstractWebMLElementClipboardHandler {

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = Collections
			.unmodifiableList(Arrays.<IClipboardAttributeDescriptor> asList(
					new ClipboardAttributeDescriptor("name", "Name", ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE),
					new ClipboardIdRefsAttributeDescriptor("taskOrder", "Tasks", false, ModelDocAttributeType.GENERAL,
							GENERAL_PROPERTY_TYPE)));

	/** The labels of the attributes, by attribute name. */
	public static final Map<String, String> LABEL_MAP = extractLabelMap(ATTRIBUTES_TO_COPY);

	public DeploymentPlanClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers) {
		super(handlers, IDeploymentPlan.class);
	}

	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
