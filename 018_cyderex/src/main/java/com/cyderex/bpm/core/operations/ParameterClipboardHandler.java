/*
 * Sets the copy rules for a process parameter and publishes the fixed value lists its attributes
 * choose from. A copied parameter brings its name, uuid, type, policies, business object reference
 * and case value order, along with its case value and comment children. The nested enum pairs each
 * coupling direction with the qualified name of its elements, so a direction maps directly to the
 * element name to search for.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IInputCoupling;
import com.cyderex.bpm.model.IOutputCoupling;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of the process parameters, and the values their attributes take: the
 * parameter types, the selection and edit policies, and the two kinds of parameter couplings.
 */
public class ParameterClipboardHandler extends AbstractBPMClipboardHandler {

	/**
	 * The couplings of a subprocess, message or signal: input couplings give values to the
	 * called process or the message, output couplings take values back.
	 */
	public enum Type {
		/**
		 * Each constant takes its element name from the matching coupling interface.
		 */
		INPUT(IInputCoupling.QUALIFIED_NAME), OUTPUT(IOutputCoupling.QUALIFIED_NAME);

		/**
		 * The name of the coupling elements of this kind.
		 */
		public final String qName;

		/**
		 * The qualified name is fixed per constant and never changes.
		 */
		private Type(String qName) {
			this.qName = qName;
		}
	}

	/**
	 * The types of the process parameters (file, float and businessObject become blob, decimal and
	 * string in the web model).
	 */
	public static final String[] TYPES = { "string", "text", "password", "url", "integer", "float", "boolean", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"date", "time", "timestamp", "file", "businessObject" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * One case value or several can be chosen.
	 */
	public static final String[] SELECTION_POLICY_VALUES = { "single", "multiple" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * One value or several can be entered.
	 */
	public static final String[] EDIT_POLICY_VALUES = { "single", "multiple" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Children copied with a parameter: case values first, then comment types.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		// Plain attributes copied verbatim, each labelled with its own name.
		for (String attribute : new String[] { "uuid", "type", "selectionPolicy", "editPolicy", "businessObject" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(attribute, attribute, ModelDocAttributeType.GENERAL,
					GENERAL_PROPERTY_TYPE));
		}
		// Records the sequence of the ICaseValue children, so that order is part of what gets
		// copied.
		ATTRIBUTES_TO_COPY.add(new ClipboardOrderAttributeDescriptor("caseValueOrder", "Case Values", //$NON-NLS-1$ //$NON-NLS-2$
				ICaseValue.QUALIFIED_NAME, ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));
		// Case values are the only structural children.
		CHILD_NODE_TYPES.put(ICaseValue.QUALIFIED_NAME, ICaseValue.class);
		addBPMCommentNodeTypes(CHILD_NODE_TYPES);
	}

	public ParameterClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
