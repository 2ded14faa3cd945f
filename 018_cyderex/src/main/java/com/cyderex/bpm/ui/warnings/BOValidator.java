/*
 * Validates one business object model file and turns each problem into a marker that offers
 * optional fixes. The model comes from BOsResourceCache, and a file not in the cache is skipped.
 * The root's UUID is checked first, then each property's reference to another business object.
 * Markers store the element location and root location, which BOResolutionGenerator uses to find
 * the element again. When fixes are run, BOResolution gathers the undoable operations from each
 * fix across all chosen markers. It then executes them through BOEditor as a single operation, or
 * as a composite one when there are several.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.BOsResourceCache;
import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.core.bo.IBOElement;
import com.cyderex.bpm.ui.editors.bo.BOEditor;
import com.cyderex.commons.mf.ui.core.resources.AbstractStandardResolution;
import com.cyderex.commons.mf.ui.core.resources.CompositeUndoableOperation;
import com.cyderex.commons.mf.ui.core.resources.IResourceResolver;
import com.cyderex.commons.mf.ui.core.resources.StandardResolutionGenerator;
import com.cyderex.commons.mf.ui.core.resources.StandardValidator;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class BOValidator extends StandardValidator<BORoot, IBOElement> {

	/**
	 * Problem that records itself as a marker of the BPM problem type, with the attributes needed
	 * to find its element again.
	 */
	private static abstract class BOProblem extends AbstractValidatorProblem<IBOElement> {

		private final String markerType = "com.cyderex.bpm.ui.problem";

		public BOProblem(IBOElement element, String message, List<ValidatorResolution<IBOElement>> resolution, boolean error, IFile modelFile) {
			super(element, message, resolution, error, modelFile);
		}

		@Override
		public IMarker addAsMarker(IFile file) {
			// Severity follows the error flag; no property tab is set.
			return addAsMarker(file, isError() ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING, getMessage(), getElement(), getLabel(), null, markerType);
		}

		private static final IMarker addAsMarker(IResource resource, int serverity, String message, IBOElement element, String elementLabel, String propertyTab,
				String markerType) {
			try {
				IMarker marker = resource.createMarker(markerType);
				marker.setAttribute(IMarker.SEVERITY, serverity);
				marker.setAttribute(IMarker.MESSAGE, message);
				String label = null;
				// With no element, the location attributes are not written and the marker name can
				// only come from the label.
				if (element != null) {
					marker.setAttribute("LOCATIONS", element.getLocation());
					marker.setAttribute(BOEditor.ROOT_LOCATION, element.getBORoot().getLocation());
					label = element.getLocation();
				}
				// A non-blank label overrides the location. For example, location "a/b" with label
				// "Orders" gives the name "Orders".
				if (!StringUtils.isBlank(elementLabel)) {
					label = elementLabel;
				}
				if (label != null) {
					marker.setAttribute("org.eclipse.ui.views.markers.name", label);
				}

				// Add line number for double-click navigation.
				marker.setAttribute(IMarker.LINE_NUMBER, 0);
				// Mark property tab label
				if (propertyTab != null) {
					// Stored only when a tab id is given.
					marker.setAttribute("PROPERTY_TAB_ID", propertyTab);
				}
				return marker;
			} catch (CoreException e) {
				// On failure the error is logged and null is returned, so callers get no marker.
				WRUIStartupPlugin.logException(e, "Error creating marker on " + resource.getFullPath().toString(), "com.cyderex.commons.mf.ui", 4);
				return null;
			}
		}

	}

	/**
	 * Base for business object fixes: resolve does not change the model directly but collects
	 * undoable operations for BOResolution to execute.
	 */
	public static abstract class BOProblemFix extends AbstractValidatorProblemFix<IBOElement> {

		public BOProblemFix() {
		}

		/**
		 * The list is per instance and resolve does not clear it; BOResolution builds a new
		 * instance per marker and calls resolve once.
		 */
		private final List<IUndoableOperation> list = new ArrayList<IUndoableOperation>();

		/**
		 * Returns the live list, not a copy.
		 */
		final List<IUndoableOperation> getOperations() {
			return list;
		}

		@Override
		public final void resolve() {
			fillOperations(list);
		}

		protected abstract void fillOperations(List<IUndoableOperation> list2);

	}

	public static class BOResolution extends AbstractStandardResolution<IBOElement> {

		/**
		 * Not null only while run(IMarker[], IProgressMonitor) is active; run(IMarker) appends to
		 * it.
		 */
		private List<IUndoableOperation> operations;

		protected BOResolution(IMarker marker, Class<? extends AbstractValidatorProblemFix<IBOElement>> fixClass, String label, Map<String, String> params,
				StandardResolutionGenerator<IBOElement> generator) {
			super(marker, fixClass, label, params, generator);
		}

		@Override
		public final void run(IMarker[] markers, IProgressMonitor monitor) {
			try {
				this.operations = new ArrayList<IUndoableOperation>();
				// Base-class processing of the markers happens here, while the collecting list
				// exists.
				super.run(markers, monitor);
				if (operations.isEmpty()) {
					return;
				}
				IUndoableOperation op = operations.get(0);
				// For example, 3 collected operations run as one composite operation in collection
				// order, a single one runs alone, and none returns early.
				if (operations.size() != 1) {
					CompositeUndoableOperation compositeOperation = new CompositeUndoableOperation("Business Objects Fixing");
					for (IUndoableOperation iUndoableOperation : operations) {
						compositeOperation.addOperation(iUndoableOperation);
					}
					BOEditor.executeOperation(compositeOperation);
				} else {
					BOEditor.executeOperation(op);
				}
			} finally {
				// Cleared even when execution throws, so a later run starts with a new list.
				operations = null;
			}

		}

		@Override
		public final void run(IMarker marker) {
			// Nothing is done for a null or empty element list, and the marker is kept.
			final List<IBOElement> elements = getGenerator().retrieveElements(marker);
			if (elements == null || elements.isEmpty()) {
				return;
			}
			BOProblemFix problemFix;
			try {
				// The fix class needs a no-argument constructor and must extend BOProblemFix;
				// otherwise the error is logged and the marker is kept.
				problemFix = (BOProblemFix) getFixClass().newInstance();
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "Error instantiating problem fix", "com.cyderex.commons.mf.ui");
				return;
			}
			try {
				problemFix.init(elements, getParams());
				problemFix.resolve();
				final List<IUndoableOperation> list = problemFix.getOperations();
				if (list != null) {
					operations.addAll(list);
				}
				// The marker is deleted once the operations are collected, before they are
				// executed by the caller; any earlier failure leaves it in place.
				marker.delete();
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "Error occurred during problem resolution", "com.cyderex.commons.mf.ui");
			}
		}
	}

	/**
	 * File name without its last extension, for example "Orders.bo" gives "Orders"; a name with no
	 * dot is kept whole.
	 */
	private final String projectName;

	public BOValidator(IFile modelFile, IResourceResolver resolver) {
		super(modelFile, resolver);
		projectName = StringUtils.substringBeforeLast(modelFile.getName(), ".");
	}

	@Override
	protected AbstractValidatorProblem<IBOElement> createValidatorProblem(final IBOElement element, final String message,
			final List<ValidatorResolution<IBOElement>> resolutionList, boolean error) {
		// Every problem from this validator is labelled with projectName, whatever its element.
		return new BOProblem(element, message, resolutionList, error, getModelFile()) {
			@Override
			protected String computeLabel(IBOElement element) {
				return projectName;
			}
		};
	}

	@Override
	protected BORoot getModel(IFile modelFile) {
		// A file that is not in the cache yields null, which validate treats as nothing to check.
		BOsResourceCache.BOCachedResource resource = BOsResourceCache.INSTANCE.getCachedResourceByFile(modelFile);
		if (resource == null) {
			return null;
		}
		return resource.getModel();
	}

	@Override
	protected void validate(BORoot model, IProgressMonitor monitor) {
		if (model == null) {
			return;
		}
		List<BOProperty> boProperties = model.getPropertyList();
		// One progress unit per property; the UUID check is not counted.
		SubMonitor sub = SubMonitor.convert(monitor, boProperties.size());
		sub.setTaskName("Checking Project: " + projectName);
		try {
			validateDuplicatedUUID(model);
			for (BOProperty child : boProperties) {
				checkBOProperty(child, sub.newChild(1));
			}
		} finally {
			// done runs even if a check throws, so the monitor is always finished.
			sub.done();
		}
	}

	/**
	 * Only a root element is checked. A BOException from findBOFile for its UUID is reported as a
	 * duplicate, with a fix that changes the UUID.
	 */
	private void validateDuplicatedUUID(IBOElement element) {
		String uuid = element.getUUID();
		if (element instanceof BORoot) {
			try {
				BOHelper.findBOFile(uuid, true);
			} catch (BOException boe) {
				ValidatorResolution<IBOElement> resolution = prepareResolution(FixDuplicatedBOUUID.class, "Change Business Object UUID");
				addError(element, "Duplicated uuid attribute '" + uuid + "'", resolution);
			}

		}
	}

	private void checkBOProperty(BOProperty child, SubMonitor newChild) {
		String businessObject = child.getReferencedItem();
		// A blank reference is not checked.
		if (StringUtils.isNotBlank(businessObject)) {
			Set<IFile> files = BOHelper.findBOFiles(businessObject);
			// A reference with no file gets an error with a cleanup fix. One found in several
			// files gets an error with no fix, for example "(2 files found)".
			if (files == null || files.isEmpty()) {
				ValidatorResolution<IBOElement> resolution = prepareResolution(CleanupBusinessObjectReferenceProblemFix.class, "Invalid Business Object reference");
				addError(child, "Business Object " + businessObject + " is not available", resolution);
			} else if (files.size() > 1) {
				addError(child, "Business Object " + businessObject + " is saved in too many files (" + files.size() + " files found)");
			}
			if (files != null) {
				// Each file found is recorded as a dependency, including when there are several.
				for (IFile boFile : files) {
					stateDependency(boFile);
				}
			}
		}

	}

}
