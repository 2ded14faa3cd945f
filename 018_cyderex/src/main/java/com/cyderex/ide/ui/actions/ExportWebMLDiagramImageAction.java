/*
 * Exports WebML diagrams as images and builds the suggested file name from the superclass's base
 * name and the kind of diagram. A data model adds "_DataModel", and a site, service or module view
 * adds its @name. Nested modules and packages add each enclosing module, package or view name,
 * outermost first, joined by underscores.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Export webml diagram image command
 */
public class ExportWebMLDiagramImageAction extends ExportDiagramImageAction {

	public ExportWebMLDiagramImageAction(IWorkbenchPart part) {
	}

	protected String getModelId() {
		return "webml";
	}

	public String getHelpId() {
		return "com.cyderex.ide.ui.GenerateDiagramImageDialog";
	}

	protected Point getFigureBoundsOffset() {
		return new Point(0, 0);
	}

	@Override
	public String getCandidateFileName(IMFElement model) {
		String projectName = super.getCandidateFileName(model);
		// A null base name means no file name is suggested.
		if (projectName == null) {
			return null;
		}
		if (model instanceof IDataModel) {
			return projectName + "_DataModel";
		}
		if (model instanceof ISiteView
				|| model instanceof IServiceView
				|| model instanceof IModuleView) {
			return projectName + "_" + model.valueOf("@name");
		}
		List<String> list = Lists.newArrayList();
		// Walks up the parents while they are modules, packages or module views, putting each name
		// at the front so the list reads from outermost to innermost. Example: module M inside
		// package P gives [P, M], then [Project, P, M], joined as Project_P_M. A null @name is
		// dropped by skipNulls, and any other kind of element yields the base name alone.
		for (IMFElement elem = model; elem instanceof IGenericModule || elem instanceof IModulePackage || elem instanceof IModuleView; elem = elem.getParentElement()) {
			String name = elem.valueOf("@name");
			list.add(0, name);
		}
		list.add(0, projectName);
		return Joiner.on('_').skipNulls().join(list);
	}
}
