/*
 * Copies and pastes an analyst note: the language attribute is its only listed attribute, and its
 * text comes through the text-container parent class.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalystNoteClipboardHandler extends AbstractTextContainerClipboardHandler {

	/**
	 * Static list filled once by the static block and returned as is, so every instance and caller
	 * shares the same list.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	/**
	 * DocumentationClipboardHandler reuses this descriptor for its own language attribute.
	 */
	public static final IClipboardAttributeDescriptor LANGUAGE_ATTRIBUTE_TO_COPY = new ClipboardAttributeDescriptor(
			"language", "Language", ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE);

	static {
		ATTRIBUTES_TO_COPY.add(LANGUAGE_ATTRIBUTE_TO_COPY);
	}

	public AnalystNoteClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * For the analyst note of another process model (bpmbo, bpmsignal).
	 */
	protected AnalystNoteClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType, String modelId) {
		super(handlers, publicType, modelId);
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
