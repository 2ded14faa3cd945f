/*
 * Shows the two ends of a generalization as text fields: the source entity, which is the selected
 * element's parent, and the target entity it specializes. createControls must build both fields
 * before refresh fills them.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class GeneralizationPropertySection extends AbstractWebMLPropertySection{

	private TextFieldPropertyItem source;
	private TextFieldPropertyItem target;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;

		source = new TextFieldPropertyItem("source", "Source Entity", true, externalEditorsCount);
		source.createControls(gridComposite, this);

		target = new TextFieldPropertyItem("target", "Target Entity", true, externalEditorsCount);
		target.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// The source entity is the parent of the generalization element, so its name attribute is
		// displayed.
		source.setText(model.valueOf("../@name"));
		// The XPath id() function takes the superEntity attribute as an element id and reads that
		// element's name; for example, superEntity="e1" shows the name of the element whose id is
		// e1.
		target.setText(model.valueOf("id(@superEntity)/@name"));
		// Only the non-editable case changes the read-only flag here.
		if (!isEditableProject) {
			source.setReadOnly(true);
			target.setReadOnly(true);
		}
	}
}
