/*
 * Builds the version-converter chain for the bpmsignal model, handing PROCESSING_INSTRUCTION to
 * the base class; the chain holds one EmptyConverter at version 1.0.0.
 */
package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.AbstractMFModelConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Model Version Converter
 * 
 *
 */
public class BPMSignalModelConverter extends AbstractMFModelConverter {

	public static final String PROCESSING_INSTRUCTION = "bpmsignal"; //$NON-NLS-1$
	public static final String FIRST_CONVERTER_VERSION = "1.0.0"; //$NON-NLS-1$

	/**
	 * Protected, so the initializer in this package registers the only instance.
	 */
	protected BPMSignalModelConverter () {
		super(PROCESSING_INSTRUCTION);
	}

	@Override
	protected List<SubModelConverter> createConverters () {
		List<SubModelConverter> converters = new ArrayList<SubModelConverter>();
		converters.add(new EmptyConverter(FIRST_CONVERTER_VERSION));
		return converters;
	}

}
