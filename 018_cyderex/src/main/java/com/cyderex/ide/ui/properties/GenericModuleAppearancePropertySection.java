/*
 * Gives a generic module an appearance section holding a single icon editor. createControls builds
 * the editor, and refresh passes the current selection to it, then locks it when the project
 * cannot be edited.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.IconPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class GenericModuleAppearancePropertySection extends AbstractWebMLPropertySection{

	private IconPropertyItem iconItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 2;
		iconItem = new IconPropertyItem(externalEditorsCount);
		iconItem.createControls(gridComposite,this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// All reading of the model is delegated to the icon item; null is passed as its extra data
		// argument.
		iconItem.refresh(models, model, commonParent, null);
		// The editor is locked only for non-editable projects; this method never sets it back to
		// editable.
		if(!isEditableProject) {
			iconItem.setEditable(false);
		}
	}
	
}
