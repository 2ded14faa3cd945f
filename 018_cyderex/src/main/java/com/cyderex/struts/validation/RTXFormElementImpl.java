package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.RTXFormElement;

/**
 * 
 * This class represents generic form field of any type
 * 
 */
class RTXFormElementImpl implements RTXFormElement {

	protected final ValidationContext validationCtx;

	protected RTXFormElementImpl parent;

	private final String id;

	private final Object bean;

	RTXFormElementImpl(String id, Object bean, ValidationContext validationCtx) {
		this.id = id;
		this.bean = bean;
		this.validationCtx = validationCtx;
	}

	public RTXForm getForm() {
		return validationCtx.getForm();
	}

	public final String getId() {
		return id;
	}

	public Object getBean() {
		return bean;
	}

	public RTXFormElement getParentFormElement() {
		return parent;
	}

	/**
	 * This method return a formElement identified by id
	 * 
	 * @param id ID of the element
	 * @return the element identified by the <code>id</code>
	 * @throws RTXException
	 */
	public RTXFormElement getElementById(String id) throws RTXException {
		// Resolved by the context relative to this element. getFieldsById depends on this to get a
		// distinct field from each row.
		return validationCtx.getFormElement(this, id);
	}

	void setParent(RTXFormElementImpl parent) {
		// A parent can be set once. Setting the same parent again is allowed; a different one
		// throws.
		if (this.parent != null && this.parent != parent) {
			throw new UnsupportedOperationException("Unable to change parent of a form element");
		}
		this.parent = parent;
	}

	public String toString() {
		return getId();
	}
}
