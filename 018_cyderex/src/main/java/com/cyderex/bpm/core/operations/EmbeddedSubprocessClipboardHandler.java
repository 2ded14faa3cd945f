/*
 * Sets how an embedded subprocess is copied and how it appears in the model documentation. Static
 * lists, filled once when the class loads and shared by every instance, say which attributes
 * travel with a copy and which child elements come along. Static factory methods build add
 * operations that are not yet executed; the caller runs them to equip a new subprocess with its
 * process and its associated events. As a sheet provider, it hands the standard sheet and the
 * choice of diagram children to ProcessDocSheet.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.core.modeldoc.sheets.ProcessDocSheet;
import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IInputCoupling;
import com.cyderex.bpm.model.IOutputCoupling;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of the embedded subprocesses, and the parts a new embedded subprocess gets:
 * its embedded process and the container of its associated events. The model documentation gives
 * an embedded subprocess a sheet with the diagram of its process.
 */
public class EmbeddedSubprocessClipboardHandler extends AbstractActivityClipboardHandler implements ModelDocSheetProvider {

	/**
	 * Maps child qualified names to model types. The LinkedHashMap keeps insertion order: process,
	 * associated events, input and output couplings, then comment types.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		// A copy carries the name, the uuid and the x/y position.
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		ATTRIBUTES_TO_COPY.add(UUID_PROPERTY);
		ATTRIBUTES_TO_COPY.addAll(XY_ATTRIBUTES_TO_COPY);
		CHILD_NODE_TYPES.put(IEmbeddedProcess.QUALIFIED_NAME, IEmbeddedProcess.class);
		CHILD_NODE_TYPES.put(IAssociatedEvents.QUALIFIED_NAME, IAssociatedEvents.class);
		CHILD_NODE_TYPES.put(IInputCoupling.QUALIFIED_NAME, IInputCoupling.class);
		CHILD_NODE_TYPES.put(IOutputCoupling.QUALIFIED_NAME, IOutputCoupling.class);
		// Comment node types are appended after the structural children.
		addBPMCommentNodeTypes(CHILD_NODE_TYPES);
	}

	public EmbeddedSubprocessClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * A new, empty container of associated events.
	 */
	public static IAssociatedEvents createAssociatedEvents() {
		// The element comes from the model factory registered for the BPM model id and is cast to
		// the expected type. It has no parent yet.
		return (IAssociatedEvents) MFRegistry.getModelFactory(IBPMElement.MODEL_ID).createElement(IAssociatedEvents.class);
	}

	/**
	 * The operation (not executed) that gives the embedded subprocess a new, empty embedded
	 * process.
	 */
	public static IMFOperation getAddEmbeddedProcessOperation(IEmbeddedSubprocess embeddedSubprocess, IMFRootElement rootElem) {
		IMFElement process = MFRegistry.getModelFactory(IBPMElement.MODEL_ID).createElement(IEmbeddedProcess.class);
		// The model does not change until the caller executes this operation. Each call creates a
		// fresh, empty process element.
		return new AddChildMFOperation(process, embeddedSubprocess, null, rootElem);
	}

	/**
	 * The operation (not executed) that gives the embedded subprocess a new, empty container of
	 * associated events.
	 */
	public static IMFOperation getAddAssociatedEventsOperation(IEmbeddedSubprocess embeddedSubprocess, IMFRootElement rootElem) {
		// Follows the same pattern as the embedded process operation, with the child built by
		// createAssociatedEvents.
		return new AddChildMFOperation(createAssociatedEvents(), embeddedSubprocess, null, rootElem);
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

	public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext context,
			DocSheetKind sheetKind) {
		// Only the standard sheet kind gets a sheet. Every other kind returns null.
		if (ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return new ProcessDocSheet(model, id, context);
		}
		return null;
	}

	/**
	 * Always true, as are hasDiagram and showLinksInDiagram, whatever the model passed in.
	 */
	public boolean canContainOtherMainModel() {
		return true;
	}

	public boolean hasDiagram() {
		return true;
	}

	public boolean showLinksInDiagram(IMFElement model) {
		return true;
	}

	/**
	 * Delegates so that this diagram lists the same children a process sheet would.
	 */
	public Collection<? extends IMFElement> getDiagramChildren(IMFElement model, IMFElement container) {
		return ProcessDocSheet.getDiagramChildren(model, container);
	}
}
