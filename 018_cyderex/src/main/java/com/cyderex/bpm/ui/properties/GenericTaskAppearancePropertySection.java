/*
 * Shows a task's appearance settings: a custom color picker plus the comment toggle that the base
 * section supplies, refreshed from the selected element.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.ui.figures.TaskColorsManager;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.CustomColorPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class GenericTaskAppearancePropertySection extends
		AbstractBPMNodePropertySection {

	private CustomColorPropertyItem colorItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		int externalEditorsCount = 2;

		// The color item takes its colors from the shared default `TaskColorsManager`.
		colorItem = new CustomColorPropertyItem(TaskColorsManager.getDefault(),
				externalEditorsCount);
		colorItem.createControls(gridComposite, this);

		// The base-class helper adds the comment item beneath the color picker, using the same
		// count.
		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, 
			IProject[] referencedProjects) {
		// The base section refreshes its own items first, before the color item is updated.
		super.refresh(models, model, null);
		colorItem.refresh(models, model, commonParent, null);
		// With no selected element, the color picker is disabled rather than left editable.
		colorItem.setEnabled(model != null);
		// For a project that cannot be edited, the picker is only made non-editable, not
		// read-only.
		if (!isEditableProject) {
			colorItem.setEditable(false);
		}
	}
}
