/*
 * A renderable element that also reports a sheet id, a ModelDocSheet and a DocSheetKind.
 */
package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

public interface ISection extends IModelDocElement {

	/********************************************************************/
	String getSheetId();

	/********************************************************************/
	ModelDocSheet getModelDocSheet();

	/********************************************************************/
	DocSheetKind getSheetKind();

}
