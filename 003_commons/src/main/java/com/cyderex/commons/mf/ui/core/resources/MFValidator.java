package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Abstract model file validator.
 *
 * @param <M> Model file root element type
 * @param <E> Model file element type
 */
abstract public class MFValidator<M extends IMFRootElement, E extends IMFElement>
		extends StandardValidator<M, E> {

	/**
	 * Model file problem.
	 * 
	 * @param <E> Model file element type
	 */
	protected static class MFProblem<E extends IMFElement> extends
			AbstractValidatorProblem<E> {

		/**
		 * The marker type used to report problem found on model files.
		 */
		private final String markerType;

		/**
		 * Constructor.
		 * 
		 * @param element the model file element where the problem is reported.
		 * @param message the problem message.
		 * @param resolutions the list of possible problem fixes.
		 * @param errorFlag if <code>true</code>, the problem is an error, warning otherwise.
		 * @param markerType the marker type used to report problem found on model files.
		 * @param modelFile the problems model file.
		 */
		public MFProblem(E element, String message,
				List<ValidatorResolution<E>> resolutions, boolean errorFlag,
				String markerType, IFile modelFile) {
			super(element, message, resolutions, errorFlag, modelFile);
			this.markerType = markerType;
		}

		/* (non-Javadoc)
		 * @see com.cyderex.commons.mf.ui.core.resources.StandardValidator.AbstractValidatorProblem#computeLabel(com.cyderex.commons.mf.IMFElement)
		 */
		@Override
		protected String computeLabel(IMFElement element) {
			// The name attribute is preferred; if it is blank, the final id is the label.
			String elementName = element.valueOf("@name"); //$NON-NLS-1$
			if (StringUtils.isBlank(elementName)) {
				elementName = element.getFinalId();
			}
			return elementName;
		}
		
		/* (non-Javadoc)
		 * @see com.cyderex.commons.mf.ui.core.resources.StandardValidator.AbstractValidatorProblem#addAsMarker(org.eclipse.core.resources.IFile)
		 */
		@Override
		public IMarker addAsMarker(IFile file) {
			// The error flag chooses the severity. No property tab is set for these markers.
			return addAsMarker(
					file, 
					isError() ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING, 
					getMessage(), 
					(IMFElement) getElement(), 
					getLabel(), null,
					markerType);
		}

		private IMarker addAsMarker(IResource resource, int severity, String message, IMFElement element, String elementLabel, String propertyTab, String markerType) {
			try {
				IMarker marker = resource.createMarker(markerType);
				marker.setAttribute(IMarker.SEVERITY, severity);
				marker.setAttribute(IMarker.MESSAGE, message);
				String label = null;
				if (element != null) {
					// LOCATIONS holds the element's own XPath, while the two editor paths hold its
					// current root XPath.
					marker.setAttribute("LOCATIONS", element.getXPath()); //$NON-NLS-1$
					marker.setAttribute("GRAPHEDITOR_PATH", MFUIRegistry.getRootXPathProvider(element.getModelId()).computeCurrentRootXPath(element));  //$NON-NLS-1$
					// Same value as GRAPHEDITOR_PATH unless a subclass overrides
					// getGraphEditorInputPath.
					marker.setAttribute("GRAPHEDITOR_INPUT_PATH", getGraphEditorInputPath(element)); //$NON-NLS-1$
					label = element.getXPath();
				}
				// A non-blank explicit label wins over the XPath. With neither, no name attribute
				// is set.
				if (!StringUtils.isBlank(elementLabel)) {
					label = elementLabel;
				}
				if (label != null) {
					marker.setAttribute("org.eclipse.ui.views.markers.name", label); // show in problems list //$NON-NLS-1$
				}
				marker.setAttribute(IMarker.LINE_NUMBER, 0); // needed by GEF
				if (propertyTab != null) {
					marker.setAttribute("PROPERTY_TAB_ID", propertyTab); //$NON-NLS-1$
				}
				return marker;
			} catch (CoreException e) {
				Logs.logError(
						e,
						new StringBuilder("Error creating marker on ").append(
								resource.getFullPath().toString()).toString(), MFUIPlugin.getDefault().getBundle());
			}
			// Callers must handle null when the marker could not be created; the error is already
			// logged.
			return null;
		}

		/**
		 * Overridable hook; by default it is the element's current root XPath.
		 */
		protected String getGraphEditorInputPath(IMFElement element) {
			return MFUIRegistry.getRootXPathProvider(element.getModelId()).computeCurrentRootXPath(element); 
		}

	}

	/**
	 * Constructor.
	 * 
	 * @param modelFile the source model file.
	 * @param resolver the resource resolver.
	 */
	protected MFValidator(IFile modelFile, IResourceResolver resolver) {
		super(modelFile, resolver);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.StandardValidator#getModel(org.eclipse.core.resources.IFile)
	 */
	@Override
	protected M getModel(IFile modelFile) {
		// The model is created if it is not already available for this file and model id.
		return (M) MFPlugin.getModelOrCreate(modelFile, getModelId());
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.StandardValidator#createValidatorProblem(com.cyderex.commons.mf.IMFElement, java.lang.String, java.util.List, boolean)
	 */
	@Override
	protected AbstractValidatorProblem<E> createValidatorProblem(E element,
			String message, List<ValidatorResolution<E>> resolutions,
			boolean errorFlag) {
		// Every problem carries this validator's marker type and model file.
		return new MFProblem<E>(element, message, resolutions, errorFlag,
				getMarkerType(), getModelFile());
	}

	/**
	 * Returns the related model id.
	 * 
	 * @return the related model id.
	 */
	protected abstract String getModelId();

	/**
	 * Returns the marker type used to report problem found on model files.
	 * 
	 * @return the marker type used to report problem found on model files.
	 */
	protected abstract String getMarkerType();

}
