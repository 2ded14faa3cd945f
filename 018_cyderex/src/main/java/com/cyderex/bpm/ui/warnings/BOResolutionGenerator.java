/*
 * Links business object problem markers to fixes. It reads the marker attributes written when
 * BOValidator creates markers, and finds the matching element in a business object editor that is
 * open. Fix classes are loaded by name. The resolutions built here are BOValidator.BOResolution
 * objects, which later call retrieveElements through this generator.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.core.bo.IBOElement;
import com.cyderex.bpm.ui.editors.bo.BOEditor;
import com.cyderex.commons.mf.ui.core.resources.StandardResolutionGenerator;
import com.cyderex.commons.mf.ui.core.resources.StandardValidator;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;

public final class BOResolutionGenerator extends StandardResolutionGenerator<IBOElement>{

	@Override
	protected BOValidator.BOResolution createResolution(IMarker marker, Class<? extends StandardValidator.AbstractValidatorProblemFix<IBOElement>> fixClass, String label, Map<String, String> params,
			StandardResolutionGenerator<IBOElement> generator) {
		return new BOValidator.BOResolution(marker, fixClass, label, params, this);
	}

	@Override
	protected final Class<? extends StandardValidator.AbstractValidatorProblemFix<IBOElement>> getResolutionClass(String className) throws ClassNotFoundException, ClassCastException {
		// The generic cast is not checked at run time; a class that is not a fix only fails later,
		// when BOResolution casts the new instance.
		@SuppressWarnings("unchecked")
		Class<? extends StandardValidator.AbstractValidatorProblemFix<IBOElement>> type = (Class<? extends StandardValidator.AbstractValidatorProblemFix<IBOElement>>) Class.forName(className);
		return type;
	}

	@Override
	public List<IBOElement> retrieveElements(IMarker marker) {
		try {
			// Both attributes are set together by BOProblem.addAsMarker; a marker created with no
			// element lacks them and resolves to an empty list.
			String location = marker.getAttribute("LOCATIONS", null);
			String rootLocation = marker.getAttribute(BOEditor.ROOT_LOCATION, null);
			if (rootLocation == null || location == null) {
				return Collections.emptyList();
			}
			// Editors are merged into a set, so an editor listed under several map keys is visited
			// once.
			Set<BOEditor> editors = new HashSet<BOEditor>();
			for (Set<BOEditor> set : BOEditor.getBOEditorsMap().values()) {
				editors.addAll(set);
			}
			for (BOEditor editor : editors) {
				BORoot boModel = editor.getBORoot();
				// The first open editor whose model root location matches is used; only in-memory
				// models of open editors are searched.
				if (rootLocation.equals(boModel.getLocation())) {
					IBOElement element = null;
					// A location equal to the root location means the marker points at the root
					// itself.
					if (rootLocation.equals(location)) {
						element = boModel;
					} else {
						element = boModel.getElement(location);
					}
					if(element==null){
						return Collections.emptyList();
					}
					return Collections.singletonList(element);
				}
			}
			// When no open editor holds the model, the result is null, not an empty list;
			// BOResolution.run treats both as nothing to fix.
			return null;
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "Error retrieving elements to fix", "com.cyderex.bpm.ui");
		}
		return Collections.emptyList();

	}
}
