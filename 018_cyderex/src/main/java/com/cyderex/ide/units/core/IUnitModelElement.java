package com.cyderex.ide.units.core;

import org.eclipse.core.resources.IProject;

/**
 * The base read only interface of all the other read only interfaces in this
 * package.
 * 
 * @model
 */
public interface IUnitModelElement extends Comparable<IUnitModelElement> {

	/**
	 * Elements implement Comparable, so lists of them can be sorted directly.
	 */
	IUnitModel getUnitModel();

	IUnitModelElement getParent();

	String getErrorStatus();

	String getWarningStatus();

	IProject getProject();
}
