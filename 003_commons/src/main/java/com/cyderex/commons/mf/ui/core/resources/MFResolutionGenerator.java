package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.mf.IMFElement;

import java.util.Map;

import org.eclipse.core.resources.IMarker;

/**
 * Standard model file resolution generator that provides a resolution object
 * linked to markers on model files.
 * 
 * @param <E> the model file element type.
 */
abstract public class MFResolutionGenerator<E extends IMFElement> extends
		StandardResolutionGenerator<E> {

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.StandardResolutionGenerator#createResolution(org.eclipse.core.resources.IMarker, java.lang.Class, java.lang.String, java.util.Map, com.cyderex.commons.mf.ui.core.resources.StandardResolutionGenerator)
	 */
	@Override
	protected MFResolution<E> createResolution(
			IMarker marker,
			Class<? extends StandardValidator.AbstractValidatorProblemFix<E>> fix, String label,
			Map<String, String> params, StandardResolutionGenerator<E> generator) {
		// Every resolution gets this generator, which MFResolution uses to retrieve the marker's
		// elements. The generator argument is not used.
		return new MFResolution<E>(marker, fix, label, params, this);
	}

}
