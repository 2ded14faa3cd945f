/*
 * Lists what a sequence flow keeps when copied: its name, its target as an id reference, a set of
 * plain attributes, and its expression child plus comments. The static check reads the attributes
 * of the flow's parent gateway. It then resolves the gateway's parameter, first as a model element
 * and then as a business object property, to decide whether the flow may carry a boolean literal
 * value.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IExpression;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Clipboard handler of the sequence flows, and the rule of their boolean literal value.
 */
public class FlowConnectorClipboardHandler extends AbstractBPMClipboardHandler {

	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		// The target is copied as an id reference, unlike the plain attributes that follow.
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("to", "Target", true, //$NON-NLS-1$ //$NON-NLS-2$
				ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));
		// Each of these attributes is copied verbatim and labelled with its own name.
		for (String attribute : new String[] { "uuid", "default", "booleanValue", "inputCaseValues", "propertyInputCaseValues" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(attribute, attribute, ModelDocAttributeType.GENERAL,
					GENERAL_PROPERTY_TYPE));
		}
		CHILD_NODE_TYPES.put(IExpression.QUALIFIED_NAME, IExpression.class);
		addBPMCommentNodeTypes(CHILD_NODE_TYPES);
	}

	public FlowConnectorClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * A sequence flow has a true value when it leaves a choice gateway that the system decides
	 * (service execution) on a literal condition over a boolean parameter, or a boolean property
	 * of a business object.
	 */
	public static boolean isEnabledBooleanLiteralValue(IFlowConnector connector) {
		// The flow's parent element is the node it leaves.
		IMFElement source = connector.getParentElement();
		// All four gateway conditions must hold before any lookup. For example, execution
		// serviceExecution and conditionType Literal with a blank parameters attribute still
		// returns false here.
		if (!(source instanceof IChoiceGateway) || !"serviceExecution".equals(source.valueOf("@execution")) //$NON-NLS-1$ //$NON-NLS-2$
				|| !"Literal".equals(source.valueOf("@conditionType")) || StringUtils.isBlank(source.valueOf("@parameters"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return false;
		}
		// The parameters value is treated as an element id within the flow's model.
		IMFElement parameter = connector.getElementById(source.valueOf("@parameters")); //$NON-NLS-1$
		// A model parameter typed boolean is enough. If the id resolves to no element, or to one
		// of another type, the business object property is tried next.
		if (parameter != null && "boolean".equals(parameter.valueOf("@type"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		if (StringUtils.isBlank(source.valueOf("@propertyParameters"))) { //$NON-NLS-1$
			return false;
		}
		try {
			// BOHelper resolves propertyParameters. A missing property or a non-boolean type gives
			// false.
			BOProperty property = BOHelper.getBOProperty(source.valueOf("@propertyParameters")); //$NON-NLS-1$
			return property != null && "boolean".equals(property.getType()); //$NON-NLS-1$
		} catch (BOException e) {
			return false;
		}
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
