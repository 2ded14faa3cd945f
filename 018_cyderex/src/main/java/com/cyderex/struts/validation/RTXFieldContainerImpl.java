/*
 * Represents one set of fields bound to one bean, such as a form body or a single list row. Its
 * children are built anew on each call from the context's field ids for this container's id, and
 * ids for which the context returns no element are dropped.
 */
package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.validation.RTXFieldContainer;
import com.cyderex.rtx.validation.RTXFormElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This class interfaces a form body composed by a single set of fields
 * 
 */
class RTXFieldContainerImpl extends RTXFormElementImpl implements RTXFieldContainer {

	RTXFieldContainerImpl(String id, Object bean, ValidationContext validationCtx) {
		super(id, bean, validationCtx);
	}

	public List getChildren() throws RTXException {
		List result = new ArrayList();
		Iterator iterator = validationCtx.getFieldIds(this.getId()).iterator();
		while (iterator.hasNext()) {
			String fieldId = (String) iterator.next();
			RTXFormElement formElement = validationCtx.getFormElement(this, fieldId);
			if (formElement != null) {
				result.add(formElement);
			}
		}
		return result;
	}
}
