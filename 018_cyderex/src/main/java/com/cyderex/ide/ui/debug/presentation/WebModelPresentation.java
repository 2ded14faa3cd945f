/*
 * Supplies labels, images, colours, editor inputs and editor annotations for elements of the
 * "web.debugModel" debug model in the Eclipse debug UI. Most text and image lookups resolve a
 * debug element's location string against the model root of its model file, then hand the found
 * element to the shared WebMLElementLabelProvider. When no model element is found, they fall back
 * to the element's own name, preferred text or id. Breakpoint labels join the resolved element
 * text with the breakpoint group description. For editor integration, addAnnotations builds a
 * navigation marker from a stack frame's location and passes it to the MFMultiEditor, while
 * removeAnnotations clears the selected location; both act only when the editor's file equals the
 * debug element's model file.
 */
package com.cyderex.ide.ui.debug.presentation;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.ColorProvider;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;
import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.debug.core.model.WebDebugElement;
import com.cyderex.ide.debug.core.model.WebDebugLocation;
import com.cyderex.ide.debug.core.model.WebDebugTarget;
import com.cyderex.ide.debug.core.model.WebStackFrame;
import com.cyderex.ide.debug.core.model.WebThread;
import com.cyderex.ide.debug.core.model.WebVariable;
import com.cyderex.ide.debug.ui.adapters.IWebDebugModelPresentation;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WRIdProvider;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.AbstractWebMLSelectionHandler;
import com.cyderex.ide.ui.editors.WebMLDebugLocationManager;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.rtx.debug.LocationStep;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Holds no fields, so one instance can serve any viewer; setAttribute ignores every attribute
 * passed to it.
 */
@SuppressWarnings("restriction")
public final class WebModelPresentation extends LabelProvider implements IWebDebugModelPresentation, IColorProvider {

	/**
	 * Must match the identifier checked in getText, where debug elements of other models are given
	 * empty text.
	 */
	public String getModelIdentifier() {
		return "web.debugModel";
	}

	@Override
	public void setAttribute(String attr, Object value) {
		return;
	}

	@Override
	public String getText(Object element) {
		// Debug elements from another model get empty text. Non-debug objects such as model
		// elements and files pass through to the type checks below.
		if (element instanceof IDebugElement && !"web.debugModel".equals(((IDebugElement) element).getModelIdentifier()))
			return "";

		if (element instanceof WebDebugTarget)
			return getDebugTargetText((WebDebugTarget) element);
		if (element instanceof WebThread)
			return getThreadText((WebThread) element);
		if (element instanceof WebStackFrame)
			return getStackFrameText((WebStackFrame) element);
		if (element instanceof WebBreakpoint)
			return getBreakpointText((WebBreakpoint) element);
		if (element instanceof IMFElement)
			return WebMLElementLabelProvider.INSTANCE.getText(element);
		// Only a file named Model.wr is labelled, with its project's name; any other file gets
		// empty text.
		if (element instanceof IFile) {
			IFile file = (IFile) element;
			if ("Model.wr".equals(file.getName()))
				return file.getProject().getName();
		}
		return "";
	}

	/**
	 * Builds the chain of model elements leading to the breakpoint's element, excluding the
	 * IWebModel root. Each step inserts at index 0, so the list ends ordered outermost first.
	 * Example: for an element E whose parent is a content-units container C under page P under web
	 * model M, the loop adds E, skips C, adds P and stops at M, giving [P, E]. Any failure is
	 * logged, and the partial list gathered so far is returned.
	 */
	public Iterable<Object> getPathElements(WebBreakpoint breakpoint) {
		List<Object> path = new ArrayList<Object>();
		try {
			String location = breakpoint.getLocation();
			IMFElement mfElement = getElementByLocation(breakpoint.getModelFile(), location);
			while (mfElement != null && !(mfElement instanceof IWebModel)) {
				path.add(0, mfElement);
				mfElement = mfElement.getParentElement();
				// Content-units and operation-units containers are stepped over so they never
				// appear in the path; only one such level is skipped per step.
				if (mfElement instanceof IContentUnits || mfElement instanceof IOperationUnits)
					mfElement = mfElement.getParentElement();
			}
		} catch (Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
		return path;
	}

	public String getElementText(WebBreakpoint breakpoint) {
		return doGetElementText(breakpoint);
	}

	/**
	 * Starts from the raw location string, which is replaced by the resolved element's label, or
	 * by the breakpoint's preferred text when the location does not resolve. Exceptions are
	 * swallowed, so the result may still be the raw location or null.
	 */
	private static String doGetElementText(WebBreakpoint breakpoint) {
		String name = null;
		try {
			String location = breakpoint.getLocation();
			name = location;
			IMFElement mfElement = getElementByLocation(breakpoint.getModelFile(), location);
			if (mfElement != null)
				name = WebMLElementLabelProvider.INSTANCE.getText(mfElement);
			else {
				name = breakpoint.getPreferredText();
			}
		} catch (Throwable e) {
		}
		return name;
	}

	public static final String getBreakpointText(WebBreakpoint breakpoint) {
		String name = doGetElementText(breakpoint);

		try {
			// The group description is appended only when a name exists, giving "<element text> :
			// <group description>". A failure while reading the group leaves the name without the
			// suffix.
			if (name != null) {
				String groupDescr = breakpoint.getGroup().getDescription();
				name += " : " + groupDescr;
			}
		} catch (Throwable e) {
		}

		// When no element text was found, the breakpoint id is used, and a fixed fallback string
		// when that is null too, so this method never returns null.
		if (name == null) {
			try {
				name = breakpoint.getId();
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
			}
		}

		if (name == null)
			name = "Uknown stack frame";

		return name;
	}

	/**
	 * Prefers the frame's own name, with an empty name treated as missing through emptyToNull.
	 * Otherwise the text is built from the frame's location and step, and a fixed string is used
	 * last.
	 */
	private String getStackFrameText(WebStackFrame webStackFrame) {
		String name = null;

		try {
			name = Strings.emptyToNull(webStackFrame.getName());
		} catch (Throwable e) {
		}

		if (name == null)
			name = getText(webStackFrame.getModelFile(), webStackFrame.getWebDebugLocation());

		if (name == null)
			name = "Uknown stack frame";

		// With either debug tracing option on, the frame id is appended in brackets to tell frames
		// apart while diagnosing.
		if (WebDebugCoreDebug.BASE.isEnabled() || WebDebugCoreDebug.WEB_VARIABLES.isEnabled()) {
			if (webStackFrame != null)
				name += "    [" + webStackFrame.getId() + "]";
		}

		return name;
	}

	/**
	 * Produces "<element label or raw location> : <step description>". Any exception, such as a
	 * null location object or step, yields null so the caller can use its fallback.
	 */
	private static final String getText(IFile modelFile, WebDebugLocation webDebugLocation) {
		String name = null;

		try {
			String remoteElementText = webDebugLocation.location;

			IMFElement element = getElementByLocation(modelFile, webDebugLocation.location);
			if (element != null)
				remoteElementText = WebMLElementLabelProvider.INSTANCE.getText(element);

			String stepDescr = webDebugLocation.step.getDescription();
			name = remoteElementText + " : " + stepDescr;
		} catch (Throwable e) {
		}

		return name;
	}

	/**
	 * A terminated target that is reloading its web app is shown as reconnecting instead of
	 * terminated; a running target shows its plain label.
	 */
	private String getDebugTargetText(WebDebugTarget debugTarget) {
		String label = debugTarget.getLabel();
		if (debugTarget.isTerminated())
			if (debugTarget.isReloadingWebApp())
				label = "<attempting to reconnect> " + label;
			else
				label = "<terminated> " + label;
		return label;
	}

	/**
	 * The label starts from the model element's label, or from the thread name when no element is
	 * found. On failure it becomes "?" plus the thread id and the error message, and the error is
	 * logged.
	 */
	private String getThreadText(WebThread webThread) {
		String label = "";
		try {
			IMFElement element = getElementByItem(webThread.getModelFile(), webThread.getModelURI());

			if (element == null)
				label = webThread.getName();
			else
				label = WebMLElementLabelProvider.INSTANCE.getText(element);

		} catch (Throwable e) {
			label = "? " + webThread.getId() + " " + e.getLocalizedMessage();
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
		}

		// Only one state marker is shown, with precedence terminated, then stepping, then
		// suspended; terminated is a prefix while the others are suffixes.
		if (webThread.isTerminated())
			label = "<terminated> " + label;
		else if (webThread.isStepping())
			label += " (Stepping)";
		else if (webThread.isSuspended())
			label += " (Suspended)";

		// Same debug-only id suffix as for stack frames.
		if (WebDebugCoreDebug.BASE.isEnabled() || WebDebugCoreDebug.WEB_VARIABLES.isEnabled()) {
			if (webThread != null)
				label += "    [" + webThread.getId() + "]";
		}

		return label;
	}

	/**
	 * Debug-element images are tried first. A null from those lookups falls through to the
	 * model-element image, the Model.wr file image and finally the default LabelProvider image.
	 */
	public Image getImage(Object element) {
		Image img = null;

		if (element instanceof WebThread)
			img = getThreadImage((WebThread) element);
		else if (element instanceof WebStackFrame)
			img = getStackFrameImage((WebStackFrame) element);
		else if (element instanceof WebVariable)
			img = getVariableImage((WebVariable) element);

		if (img != null)
			return img;

		if (element instanceof IMFElement)
			return WebMLElementLabelProvider.INSTANCE.getImage(element);

		if (element instanceof IFile) {
			IFile file = (IFile) element;
			if ("Model.wr".equals(file.getName()))
				return WebMLImages.get(WebMLImages.Key.MODEL_WR);
		}

		return super.getImage(element);
	}

	/**
	 * Returns null, meaning no specialised image, when the breakpoint is null, breakpoints are
	 * globally disabled, the breakpoint itself is disabled, or it has no group. A CoreException
	 * from isEnabled is ignored, and the breakpoint is then treated as enabled.
	 */
	public ImageDescriptor getBreakpointImageDescriptor(WebBreakpoint breakpoint) {
		if (breakpoint == null)
			return null;

		if (!DebugPlugin.getDefault().getBreakpointManager().isEnabled())
			return null;

		try {
			if (!breakpoint.isEnabled())
				return null;
		} catch (CoreException e) {
		}

		ILocationStepGroup group = breakpoint.getGroup();
		if (group == null)
			return null;

		// The group's enum name selects the begin or end images; any other execution type gets the
		// generic breakpoint image.
		MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType executionType = WebMLDebugLocationManager.getExecutionType(group.name());
		if (MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType.BEGIN == executionType)
			return WebMLImages.getDescriptor(WebMLImages.Key.BEGIN_BREAKPOINT);
		if (MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType.END == executionType)
			return WebMLImages.getDescriptor(WebMLImages.Key.END_BREAKPOINT);

		return MFImages.getDescriptor(MFImages.Key.BREAKPOINT);
	}

	@SuppressWarnings("deprecation")
	private Image getThreadImage(WebThread webThread) {
		try {
			IMFElement element = getElementByItem(webThread.getModelFile(), webThread.getModelURI());

			if (element == null)
				return null;
			else
				return WebMLElementLabelProvider.INSTANCE.getImage(element);

		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
		}
		return null;
	}

	private Image getStackFrameImage(WebStackFrame webStackFrame) {
		try {
			// Propagation steps get the link parameter image whatever element the location would
			// resolve to.
			if (webStackFrame.getWebDebugLocation().step == LocationStep.PROPAGATE) {
				return WebMLImages.get(WebMLImages.Key.LINK_PARAMETER);
			}

			IMFElement element = getElementByLocation(webStackFrame.getModelFile(), webStackFrame.getWebDebugLocation().location);

			if (element == null)
				return null;
			else
				return WebMLElementLabelProvider.INSTANCE.getImage(element);

		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
		}
		return null;
	}

	private Image getVariableImage(WebVariable webVariable) {
		try {
			String modelLocation = webVariable.getModelLocation();
			// Variables without a model location get no image here, so getImage falls through to
			// its generic fallbacks.
			if (Strings.isNullOrEmpty(modelLocation))
				return null;

			IMFElement element = getElementByLocation(webVariable.getModelFile(), modelLocation);

			if (element == null)
				return null;
			else
				return WebMLElementLabelProvider.INSTANCE.getImage(element);

		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
		}
		return null;
	}

	/**
	 * Breakpoints open their model file only when it is non-null and accessible; element types
	 * other than files and breakpoints get no editor input.
	 */
	public IEditorInput getEditorInput(Object element) {
		if (element instanceof IFile)
			return new FileEditorInput((IFile) element);
		if (element instanceof WebBreakpoint) {
			WebBreakpoint bkp = (WebBreakpoint) element;
			IFile file = bkp.getModelFile();

			if (file != null && file.isAccessible())
				return new FileEditorInput(file);
			else
				return null;
		}
		return null;
	}

	public String getEditorId(IEditorInput input, Object element) {
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) input).getFile();
			try {
				// The project editor is chosen only for a Model.wr at the project root of a
				// project with the web project nature. Any other file, or a CoreException from the
				// nature check, returns null and leaves the choice of editor to the platform.
				if (file != null && file.getName().equals("Model.wr") && file.getParent() == file.getProject() && file.getProject().hasNature("com.cyderex.ide.wrprojectnature")) {
					return "com.cyderex.ide.ui.editors.WebProjectEditor";
				}
			} catch (CoreException e) {
			}
		}
		return null;
	}

	public String getValueText(WebVariable variable) {
		return variable.getExpression();
	}

	/**
	 * On a DebugException the listener still receives the value with empty detail, so a waiting
	 * detail pane is always notified.
	 */
	public void computeDetail(IValue value, IValueDetailListener listener) {
		String detail = "";
		try {
			detail = value.getValueString();
		} catch (DebugException e) {
		}
		listener.detailComputed(value, detail);
	}

	@Override
	public Color getForeground(Object element) {
		return null;
	}

	@Override
	public Color getBackground(Object element) {
		try {
			// A variable reporting a changed value gets a yellow background. A DebugException, or
			// any other element, leaves the default background.
			if (element instanceof WebVariable && ((WebVariable) element).hasValueChanged()) {
				return ColorProvider.fromSystem(SystemColor.YELLOW).get();
			}
		} catch (DebugException e) {
		}
		return null;
	}

	/**
	 * Returns whether this presentation handled the annotation. Any exception while navigating is
	 * reported as false instead of propagating to the debug UI.
	 */
	public boolean addAnnotations(IEditorPart editorPart, IStackFrame frame) {
		if (editorPart instanceof MFMultiEditor && frame instanceof WebStackFrame) {
			try {
				return gotoEditor(editorPart, frame);
			} catch (Throwable e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Does nothing unless the editor shows the frame's own model file. The frame location is
	 * selected in the debug location manager before the jump to the marker, and the breakpoint
	 * layers are refreshed last so they reflect the new selection.
	 */
	private boolean gotoEditor(IEditorPart editorPart, IStackFrame frame) {
		MFMultiEditor multiEditor = (MFMultiEditor) editorPart;
		IEditorInput editorInput = multiEditor.getEditorInput();
		if (!(editorInput instanceof IFileEditorInput))
			return false;

		IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;
		IFile file = fileEditorInput.getFile();
		IFile modelFile = ((WebDebugElement) frame).getModelFile();
		if (file == null || !file.equals(modelFile))
			return false;

		final WebDebugLocation webLocation = ((WebStackFrame) frame).getWebDebugLocation();
		final IMarker marker = buildNavitaionMarker(modelFile, webLocation.location);
		if (marker == null)
			return false;

		// The anonymous object's toString builds the marker description only when the trace
		// message text is actually formatted.
		WebDebugCoreDebug.EXT_UI.debug("Goto Editor: %s", new Object() {
			@Override
			public String toString() {
				return WebBreakpoint.getMarkerToString(marker);
			}
		});

		IMFDebugLocationManager debugLocationManager = multiEditor.getDebugLocationManager();
		if (debugLocationManager != null)
			debugLocationManager.setSelectedWebLocation(webLocation);

		multiEditor.gotoMarker(marker);
		multiEditor.refreshBreakpointsLayersVisibility();
		return true;
	}

	/**
	 * Mirrors gotoEditor for the thread's model file: it clears the selected location and
	 * refreshes the breakpoint layers. The editor part is cast to MFMultiEditor without a type
	 * check.
	 */
	public void removeAnnotations(IEditorPart editorPart, IThread thread) {
		if (!(thread instanceof WebDebugElement))
			return;

		MFMultiEditor multiEditor = (MFMultiEditor) editorPart;
		IEditorInput editorInput = multiEditor.getEditorInput();
		if (!(editorInput instanceof IFileEditorInput))
			return;

		IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;
		IFile file = fileEditorInput.getFile();

		IFile modelFile = ((WebDebugElement) thread).getModelFile();
		if (file == null || !file.equals(modelFile))
			return;

		IMFDebugLocationManager debugLocationManager = multiEditor.getDebugLocationManager();
		if (debugLocationManager != null)
			debugLocationManager.setSelectedWebLocation(null);

		multiEditor.refreshBreakpointsLayersVisibility();
	}

	/**
	 * A null file, an inaccessible file, a null location or a file with no loaded model all give
	 * null. Otherwise the location is used as a selection expression on the model root.
	 */
	private static final IMFElement getElementByLocation(IFile file, String location) {
		if (file == null || !file.isAccessible() || location == null)
			return null;

		IMFRootElement rootElement = MFPlugin.getDefault().getModel(file);
		if (rootElement == null)
			return null;

		return rootElement.selectSingleElement(location);
	}

	/**
	 * Applies the same guards as getElementByLocation, then looks the element up by full id within
	 * the file's project.
	 */
	private static final IMFElement getElementByItem(IFile file, ModelURI modelURI) {
		if (file == null || !file.isAccessible() || modelURI == null)
			return null;

		IMFRootElement rootElement = MFPlugin.getDefault().getModel(file);
		if (rootElement == null)
			return null;

		// The model URI is not resolved to an element id yet, so the lookup finds nothing
		String rtxElementId = null;

		Logs.logWarning(new Exception("Missing management of " + ModelURI.class.getSimpleName()), null, null);

		String fullId = WRIdProvider.findFullId(rtxElementId, file.getProject());
		return fullId != null ? rootElement.getElementById(fullId) : null;
	}

	/**
	 * Creates a project-level marker carrying the element's XPath and graph editor paths, which
	 * MFMultiEditor.gotoMarker uses to navigate. Returns null when the location does not resolve
	 * to an element or marker creation fails. Each call creates a new marker.
	 */
	public static final IMarker buildNavitaionMarker(IFile modelFile, String location) {
		IMFElement element = getElementByLocation(modelFile, location);
		final WebDebugGraphicalLocation grLoc = WebDebugGraphicalLocation.get(element);
		if (grLoc == null)
			return null;

		try {
			IMarker marker = modelFile.getProject().createMarker("com.cyderex.commons.mf.ui.marker");
			marker.setAttribute("LOCATIONS", grLoc.locations);
			marker.setAttribute("GRAPHEDITOR_PATH", grLoc.graphEditorPath);
			marker.setAttribute("GRAPHEDITOR_INPUT_PATH", grLoc.graphEditorInputPath);
			return marker;
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * Immutable holder of the three marker attribute values for one model element; instances come
	 * only from get, which returns null for a null element.
	 */
	public static final class WebDebugGraphicalLocation {
		public final String locations;
		public final String graphEditorPath;
		public final String graphEditorInputPath;

		private WebDebugGraphicalLocation(String locations, String graphEditorPath, String graphEditorInputPath) {
			this.locations = locations;
			this.graphEditorPath = graphEditorPath;
			this.graphEditorInputPath = graphEditorInputPath;
		}

		public static final WebDebugGraphicalLocation get(IMFElement element) {
			if (element == null)
				return null;

			final String locations = element.getXPath();
			final String graphEditorPath = AbstractWebMLSelectionHandler.computeGraphEditorPath(element);
			String graphEditorInputPath = null;
			// A generic module uses its own graph editor path as the input path; other elements
			// compute the input path separately.
			if (element instanceof IGenericModule)
				graphEditorInputPath = graphEditorPath;
			else
				graphEditorInputPath = AbstractWebMLSelectionHandler.computeGraphEditorInputPath(element);

			return new WebDebugGraphicalLocation(locations, graphEditorPath, graphEditorInputPath);
		}

	}

}
