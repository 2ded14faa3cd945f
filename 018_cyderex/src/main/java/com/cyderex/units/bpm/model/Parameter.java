/*
 * Models a parameter read from its XML element: its resolved type, its edit policy and the list of
 * allowed case values. Case values are gathered in a fixed priority order and deduplicated without
 * regard to case. When the parameter references a business object, that object's property case
 * values are added under each property's UUID, and the object's key type replaces the parameter
 * type. The owning Process supplies the business-object registry through getExtraInfo.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Parameter extends BPMNode {

	private boolean poolParameter;
	/**
	 * Case value text by CaseValue id, filled from every CaseValue child, including ones whose
	 * value was dropped as a duplicate.
	 */
	private Map casesById = new HashMap();
	/**
	 * The parameter's own case values are stored under the key this, and business-object property
	 * values under their property UUID, so both live in one map.
	 */
	private MultiValueMap caseValues = new MultiValueMap();
	private String type;
	private BusinessObject businessObject;
	private boolean multipleEditPolicy;

	protected Parameter(Element parameterElement, BPMNode parent, Map bundle, Map projectLinkMap, RTXManager rtx) throws RTXException {
		super(parameterElement, parent, bundle, projectLinkMap, rtx);

		poolParameter = parent instanceof Process;

		type = BPModel.getWebMLType(parameterElement.valueOf("@type"));
		multipleEditPolicy = "multiple".equals(getAttribute("editPolicy"));

		// Boolean parameters collect no case values. The check uses the type read from XML, before
		// any business-object override.
		if (!getType().equals("boolean")) {
			// Holds the upper-cased values already added, so the first spelling wins: 'Yes'
			// followed by 'YES' keeps only 'Yes'.
			Set ignoreCaseValues = new HashSet();
			String[] caseValueOrder = StringUtils.split(parameterElement.valueOf("@caseValueOrder"), " ");
			// Values listed in caseValueOrder come first, and ids with no matching element are
			// skipped. With order 'c2 c1', c1='Yes' and c2='No', the list starts No, Yes, before
			// any unordered values.
			if (!ArrayUtils.isEmpty(caseValueOrder)) {
				for (int i = 0; i < caseValueOrder.length; i++) {
					Element caseValue = (Element) parameterElement.selectSingleNode(new StringBuffer("CaseValue[@id = '").append(caseValueOrder[i]).append(
							"']").toString());
					if (caseValue != null) {
						String value = caseValue.valueOf("@value");
						if (!ignoreCaseValues.contains(value.toUpperCase())) {
							caseValues.put(this, value);
							ignoreCaseValues.add(value.toUpperCase());
						}
					}
				}
			}
			for (Iterator iterator = parameterElement.elementIterator("CaseValue"); iterator.hasNext();) {
				Element caseValue = (Element) iterator.next();
				String value = caseValue.valueOf("@value");
				casesById.put(caseValue.valueOf("@id"), value);
				if (!ignoreCaseValues.contains(value.toUpperCase())) {
					caseValues.put(this, value);
					ignoreCaseValues.add(value.toUpperCase());
				}
			}
			// Pool parameters also take values from literal gateways in any lane that test this
			// parameter. Connectors with explicit inputCaseValues are skipped. For the rest, the
			// Expression text, or the connector name when that text is empty, is split on '|', so
			// 'a|b' adds a and b.
			if (poolParameter) {
				Element pool = parent.element;
				List gateways = pool.selectNodes(new StringBuffer("Lane/*[@conditionType = 'Literal'").append(" and @parameters = '").append(getId()).append(
						"']").toString());				
				for (Iterator gatewayIterator = gateways.iterator(); gatewayIterator.hasNext();) {
					Element gateway = (Element) gatewayIterator.next();
					for (Iterator i = gateway.elementIterator("FlowConnector"); i.hasNext();) {
						Element fc = (Element) i.next();
						if (StringUtils.isBlank(fc.valueOf("@inputCaseValues"))) {
							String value = StringUtils.defaultIfEmpty(fc.valueOf("Expression"), fc.valueOf("@name"));
							String[] values = StringUtils.split(value, "|");
							for (int j = 0; j < values.length; j++) {
								if (!ignoreCaseValues.contains(values[j].toUpperCase())) {
									caseValues.put(this, values[j]);
									ignoreCaseValues.add(values[j].toUpperCase());
								}
							}
						}
					}
				}
			}
		}
		
		String boUUID = getAttribute("businessObject");
		if (!StringUtils.isBlank(boUUID)) {
			// Business objects are looked up by UUID in the process's 'businessObjects' extra
			// info, and an unknown UUID is rejected with an RTXException.
			Process processModel = (Process) parent;
			businessObject = (BusinessObject) processModel.getExtraInfo("businessObjects").get(boUUID);
			if (businessObject == null) {
				throw new RTXException(new StringBuffer("The parameter '").append(this).append("' is referencing an invalid business object '").append(boUUID)
				.append("'").toString());
			}
			for (Iterator i = businessObject.getProperties().iterator(); i.hasNext();) {
				BusinessObject.Property prop = (BusinessObject.Property) i.next();
				caseValues.putAll(prop.uuid, prop.getCaseValues());				
			}
			// A business object without a key attribute type makes the parameter a string.
			type = StringUtils.defaultIfEmpty(businessObject.keyAttributeType, "string");
		}
	}

	public String getType() {
		return type;
	}

	/**
	 * Returns only the parameter's own values and never null, giving an empty list when none were
	 * collected.
	 */
	public List getCaseValues() {
		List cv = (List) caseValues.get(this);
		return cv != null ? cv : ListUtils.EMPTY_LIST;
	}

	/**
	 * Looks up the values stored under a business-object property UUID, or an empty list.
	 */
	public List getCaseValues(String uuid) {
		List cv = (List) caseValues.get(uuid);
		return cv != null ? cv : ListUtils.EMPTY_LIST;
	}

	public String getCaseById(String id) {
		return BeanHelper.asString(casesById.get(id));
	}

	public boolean isPoolParameter() {
		return poolParameter;
	}

	public boolean isBO() {
		if (businessObject != null) {
			return true;
		}
		return false;
	}	
	
	public BusinessObject getBusinessObject() {
		return businessObject;
	}

	public boolean multipleEditPolicy() {
		return multipleEditPolicy;
	}
	
	@Override
	public String toString() {
		String name = new StringBuffer(String.valueOf(getName())).append("[id:").append(getId()).append("][type:").append(getType()).append("]").toString();
		// The isEmpty test covers the whole map, business-object property values included, not
		// just the parameter's own values.
		if (!caseValues.isEmpty()) {
			name = new StringBuffer(name).append("[caseValues:").append(StringUtils.join(getCaseValues(), "|")).append("]").toString();
		}
		if (isBO() && businessObject != null) {
			name = new StringBuffer(name).append("[boEntity:").append(businessObject.entityId).append("]").toString();
		}
		return name;
	}

}
