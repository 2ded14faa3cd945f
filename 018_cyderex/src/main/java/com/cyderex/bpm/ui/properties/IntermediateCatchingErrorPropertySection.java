/*
 * Builds a property sheet section with an id item, code and name text fields, an activity-status
 * combo and a comment item, all on one grid composite, then loads them from a model element in
 * refresh. createControls must run first, because it assigns the item fields that refresh uses.
 * The status combo is filled from the element's activityStatus attribute and is enabled only when
 * the element's parent is an IAbstractTask. Code and name turn read-only in a non-editable
 * project.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * The Class IntermediateCatchingErrorPropertySection.
 */
public class IntermediateCatchingErrorPropertySection extends
		AbstractBPMNodePropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem codeItem;

	private TextFieldPropertyItem nameItem;

	private ComboPropertyItem statusItem;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.commons.mf.ui.views.properties.tabbed.
	 * AbstractPropertySection
	 * #createControls(org.eclipse.swt.widgets.Composite,
	 * com.cyderex.commons.mf.ui.views.
	 * properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		// Zero is handed unchanged to every item and to the comment item, so all rows share one
		// value.
		int externalEditorsCount = 0;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code", false,
				externalEditorsCount);
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		statusItem = new ComboPropertyItem("activityStatus",
				"Activity Status", externalEditorsCount, false);
		statusItem.createControls(gridComposite, this);
		// The two arrays pair by index: empty with Cancelled, completed with Completed, running
		// with Running.
		statusItem.setItems(new String[] { "", "completed", "running" },
				new String[] { "Cancelled", "Completed", "Running" },
				"", "", "");

		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The base refresh runs first with a null third argument; each item then reads the same
		// models, model and commonParent.
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);

		String activityStatus = model != null? model.valueOf("@activityStatus"): "";
		statusItem.setText(activityStatus,
				"", "Cancelled");
		// A parent that is not an IAbstractTask still gets the text set above, but the combo is
		// left disabled.
		statusItem.setEnabled(model.getParentElement() instanceof IAbstractTask);

		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
		}
	}
}
