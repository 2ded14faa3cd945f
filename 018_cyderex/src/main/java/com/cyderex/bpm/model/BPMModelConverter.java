/*
 * Converts stored process models between versions, identified by the bpm processing instruction
 * and IBPMElement.MODEL_ID. Its only step is an EmptyConverter at version 1.0.0.
 */
package com.cyderex.bpm.model;

import com.cyderex.commons.mf.AbstractMFModelConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Model version converter of the process model. Its processing instruction is the model id.
 */
public class BPMModelConverter extends AbstractMFModelConverter {

	public static final String PROCESSING_INSTRUCTION = "bpm"; //$NON-NLS-1$
	public static final String FIRST_CONVERTER_VERSION = "1.0.0"; //$NON-NLS-1$

	/**
	 * Protected, yet BPMModelInitializer can construct it because both classes share this package.
	 */
	protected BPMModelConverter() {
		super(PROCESSING_INSTRUCTION, IBPMElement.MODEL_ID);
	}

	@Override
	protected List<SubModelConverter> createConverters() {
		List<SubModelConverter> converters = new ArrayList<SubModelConverter>();
		// The single converter is tagged with FIRST_CONVERTER_VERSION, so the list holds exactly
		// one entry.
		converters.add(new EmptyConverter(FIRST_CONVERTER_VERSION));
		return converters;
	}
}
