/*
 * Gives an edit part access to its border figure edit policy.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy;

public interface IDefaultGraphicalBorderEditPart {

	public IBorderFigureEditPolicy getBorderFigureEditPolicy();
}
