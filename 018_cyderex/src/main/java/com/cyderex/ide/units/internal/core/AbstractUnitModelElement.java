/*
 * Common base for nodes of the unit model tree. It keeps the owning model and the parent node,
 * plus error and warning status strings that callers set and read. The project is found by
 * climbing the parent chain.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;

import org.eclipse.core.resources.IProject;

public abstract class AbstractUnitModelElement implements IUnitModelElement {
	private IUnitModel unitModel;
	private IUnitModelElement parent;
	private String errorStatus;
	private String warningStatus;

	public AbstractUnitModelElement(IUnitModel unitModel,
			IUnitModelElement parent) {
		this.unitModel = unitModel;
		this.parent = parent;
	}

	public IUnitModel getUnitModel() {
		return unitModel;
	}

	public IUnitModelElement getParent() {
		return parent;
	}

	/**
	 * Elements sort by their toString text, so each subclass's toString decides its order; a null
	 * argument throws NullPointerException.
	 */
	public int compareTo(IUnitModelElement obj) {
		return toString().compareTo(obj.toString());
	}

	public String getErrorStatus() {
		return errorStatus;
	}
	
	public void setErrorStatus(String errorStatus) {
		this.errorStatus = errorStatus;
	}

	public String getWarningStatus() {
		return warningStatus;
	}

	public void setWarningStatus(String warningStatus) {
		this.warningStatus = warningStatus;
	}

	/**
	 * Recurses up the parents; a node with no parent yields null unless a subclass overrides this.
	 */
	public IProject getProject() {
		IUnitModelElement parent = getParent();
		if (parent != null) {
			return parent.getProject();
		}
		return null;
	}

}
