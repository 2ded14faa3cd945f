/*
 * Finds the BPM elements that a problem marker points to, so fixes loaded by class name can run on
 * them. The marker's resource is read as the BPM project file whose model MFPlugin holds. Its
 * LOCATIONS attribute is used as an XPath on the project's root element. A missing model, a
 * missing attribute or a failed read gives an empty list.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.core.resources.MFResolutionGenerator;
import com.cyderex.commons.mf.ui.core.resources.StandardValidator;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

public class BPMResolutionGenerator extends MFResolutionGenerator<IBPMElement> {

	/**
	 * Returned whenever nothing can be resolved.
	 */
	private static final List<IBPMElement> EMPTY_ELEMENT_LIST = new ArrayList<IBPMElement>(0);

	@Override
	protected final Class<? extends StandardValidator.AbstractValidatorProblemFix<IBPMElement>> getResolutionClass(String className)
			throws ClassNotFoundException, ClassCastException {
		// The generic cast is not checked at run time; only loading the class by name happens
		// here.
		@SuppressWarnings("unchecked")
		Class<? extends StandardValidator.AbstractValidatorProblemFix<IBPMElement>> type = (Class<? extends StandardValidator.AbstractValidatorProblemFix<IBPMElement>>) Class
				.forName(className);
		return type;
	}

	@Override
	public List<IBPMElement> retrieveElements(IMarker marker) {
		// The marker must sit on a file; its model must be a BPM project or the cast fails.
		IFile projectFile = (IFile) marker.getResource();
		IBPMProject bpmProject = (IBPMProject) MFPlugin.getDefault().getModel(projectFile);
		if (bpmProject == null) {
			return EMPTY_ELEMENT_LIST;
		}
		String xpath;
		try {
			// getAttribute throws CoreException, for example when the marker no longer exists;
			// that is logged and an empty list is returned.
			xpath = (String) marker.getAttribute("LOCATIONS");
			if (xpath == null) {
				return EMPTY_ELEMENT_LIST;
			}
		} catch (CoreException e) {
			WRUIStartupPlugin.logException(e, "Error retrieving elements to fix", "com.cyderex.bpm.ui");
			return EMPTY_ELEMENT_LIST;
		}
		// The result is whatever the XPath selects from the project's root element.
		return bpmProject.getRootElement().selectElements(xpath, null);
	}

}
