/*
 * Sets up the converter chain for the "bpmbo" model. It passes that processing-instruction name to
 * the shared base class.
 */
package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.AbstractMFModelConverter;

import java.util.ArrayList;
import java.util.List;

public class BPMBOModelConverter extends AbstractMFModelConverter {

	public static final String PROCESSING_INSTRUCTION = "bpmbo";
	public static final String FIRST_CONVERTER_VERSION = "1.0.0";

	protected BPMBOModelConverter() {
		super(BPMBOModelConverter.PROCESSING_INSTRUCTION);
	}

	@Override
	protected List<SubModelConverter> createConverters() {
		List<SubModelConverter> converters = new ArrayList<SubModelConverter>();
		// A single EmptyConverter tagged FIRST_CONVERTER_VERSION is the only sub-converter in the
		// list.
		converters.add(new EmptyConverter(FIRST_CONVERTER_VERSION));
		return converters;
	}
}
