/*
 * Generic clipboard handler for process elements. create chooses between this class and the
 * documenting subclass, and the constructor builds the attribute descriptor list once from the
 * public type for getAttributesToCopy to return. getChildNodeTypesMap accepts every public type of
 * the process model's factory as a child, and isTopLevelView treats only the project as the top
 * view.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of the process elements that have no handler of their own: an element is
 * copied with its name, uuid and (a node's) execution and diagram place, its text and all its
 * children.
 */
public class BPMElementClipboardHandler extends AbstractBPMClipboardHandler {

	/**
	 * Filled only in the constructor and then returned as it is; each instance has its own list,
	 * so handlers of different types hold different lists.
	 */
	private final List<IClipboardAttributeDescriptor> attributesToCopy = new ArrayList<IClipboardAttributeDescriptor>();

	/**
	 * The generic handler of an element type, or the documenting one for the types that the model
	 * documentation gives sheets of their own.
	 */
	public static BPMElementClipboardHandler create(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		// List.contains compares Class objects by equality, so a subtype of a documented type gets
		// the generic handler.
		return BPMDocElementClipboardHandler.DOCUMENTED_TYPES.contains(publicType)
				? new BPMDocElementClipboardHandler(handlers, publicType)
				: new BPMElementClipboardHandler(handlers, publicType);
	}

	public BPMElementClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
		attributesToCopy.add(NAME_ATTRIBUTE_TO_COPY);
		attributesToCopy.add(UUID_PROPERTY);
		// isAssignableFrom accepts the node interface and every type that extends it, unlike the
		// exact-class check in create.
		if (IBPMNode.class.isAssignableFrom(publicType)) {
			attributesToCopy.add(new ClipboardAttributeDescriptor("execution", "Execution", ModelDocAttributeType.GENERAL, //$NON-NLS-1$ //$NON-NLS-2$
					GENERAL_PROPERTY_TYPE));
		}
		// Text annotations are not nodes but still keep their diagram position. For example, a
		// node type gets name, uuid, execution and XY descriptors, an annotation gets name, uuid
		// and XY, and any other type only name and uuid.
		if (IBPMNode.class.isAssignableFrom(publicType) || ITextAnnotation.class.isAssignableFrom(publicType)) {
			attributesToCopy.addAll(XY_ATTRIBUTES_TO_COPY);
		}
	}

	/**
	 * The process diagram is the view that copied elements belong to.
	 */
	@Override
	protected boolean isTopLevelView(IMFElement element) {
		return element instanceof IBPMProject;
	}

	/**
	 * Every element name of the model maps to its type.
	 */
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		// The map is looked up in the registry on every call rather than stored.
		return MFRegistry.getModelFactory(IBPMElement.MODEL_ID).getPublicTypesByQualifiedName();
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return attributesToCopy;
	}
}
