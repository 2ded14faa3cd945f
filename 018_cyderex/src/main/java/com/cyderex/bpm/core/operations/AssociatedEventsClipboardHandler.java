/*
 * Defines how the container of an activity's associated events is copied. It offers a fixed map
 * from each intermediate catching event's qualified name to its type as its child types, and it
 * copies none of the container's own attributes. The map is built once in the static block and
 * shared by every instance.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.model.IIntermediateCatchingCancel;
import com.cyderex.bpm.model.IIntermediateCatchingCompensation;
import com.cyderex.bpm.model.IIntermediateCatchingConditional;
import com.cyderex.bpm.model.IIntermediateCatchingError;
import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.IIntermediateCatchingMultiple;
import com.cyderex.bpm.model.IIntermediateCatchingSignal;
import com.cyderex.bpm.model.IIntermediateCatchingTimer;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of the container of an activity's associated (boundary) events; its children
 * are the catching events that can be attached to an activity.
 */
public class AssociatedEventsClipboardHandler extends AbstractBPMClipboardHandler {

	/**
	 * The map is unmodifiable, so put or remove on it throws UnsupportedOperationException.
	 */
	public static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES;

	static {
		// A LinkedHashMap keeps insertion order, so iteration gives timer, message, signal, error,
		// cancel, compensation, conditional and then multiple.
		Map<String, Class<? extends IMFElement>> types = new LinkedHashMap<String, Class<? extends IMFElement>>();
		types.put(IIntermediateCatchingTimer.QUALIFIED_NAME, IIntermediateCatchingTimer.class);
		types.put(IIntermediateCatchingMessage.QUALIFIED_NAME, IIntermediateCatchingMessage.class);
		types.put(IIntermediateCatchingSignal.QUALIFIED_NAME, IIntermediateCatchingSignal.class);
		types.put(IIntermediateCatchingError.QUALIFIED_NAME, IIntermediateCatchingError.class);
		types.put(IIntermediateCatchingCancel.QUALIFIED_NAME, IIntermediateCatchingCancel.class);
		types.put(IIntermediateCatchingCompensation.QUALIFIED_NAME, IIntermediateCatchingCompensation.class);
		types.put(IIntermediateCatchingConditional.QUALIFIED_NAME, IIntermediateCatchingConditional.class);
		types.put(IIntermediateCatchingMultiple.QUALIFIED_NAME, IIntermediateCatchingMultiple.class);
		CHILD_NODE_TYPES = Collections.unmodifiableMap(types);
	}

	public AssociatedEventsClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		// The container itself contributes no attributes; the result is an immutable empty list.
		return Collections.emptyList();
	}
}
