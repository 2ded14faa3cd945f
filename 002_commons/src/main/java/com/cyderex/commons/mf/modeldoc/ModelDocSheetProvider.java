/*
 * Contract that the model's clipboard handler must meet for ModelDocSheet to accept it; it creates
 * sheets and says whether and how a diagram is drawn.
 */
package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collection;

public interface ModelDocSheetProvider {

	public String getXPathCondition();

	public ModelDocSheet createModelDocSheet(IMFElement model, String id,
			IModelDocContext modelDocContext, DocSheetKind sheetKind);

	public boolean canContainOtherMainModel();

	public Collection<? extends IMFElement> getDiagramChildren(
			IMFElement model, IMFElement container);

	public boolean hasDiagram();

	public boolean showLinksInDiagram(IMFElement model);
}
