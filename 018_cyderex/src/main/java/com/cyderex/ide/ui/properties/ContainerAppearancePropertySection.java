/*
 * Adds an appearance section for container elements holding one hide item, which is created only
 * when AlphaFigureManager.ENABLED_F2987 is true. When the flag is false the field stays null and
 * refresh does nothing. Otherwise refresh loads the item, sets its enabled state from the whole
 * selection and makes it non-editable in a non-editable project.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Appearance properties for container elements
 */
public class ContainerAppearancePropertySection
	extends AbstractWebMLPropertySection
	implements IBulkSection {

	/**
	 * Null whenever the feature flag is off; every use in refresh checks for that.
	 */
	private HideContainerPropertyItem showItem;

	@Override
	public void createControls(Composite parent,
	                           TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite =
			this.getWidgetHelper().createMainGridComposite(parent);

		int externalEditorsCount = 0;

		// the hide item exists only when its feature flag is enabled
		if (AlphaFigureManager.ENABLED_F2987) {
			showItem = new HideContainerPropertyItem(externalEditorsCount);
			showItem.createControls(gridComposite, this);
		}
	}

	protected void refresh(final List<IMFElement> models,
	                       IMFElement model,
	                       IMFElement commonParent,
	                       boolean isEditableProject,
	                       IMFRootElement rootElement,
	                       IProject[] referencedProjects) {
		if (showItem != null) {
			showItem.refresh(models, model, commonParent, null);
			// The enabled state comes from a static helper given the whole selection, not only the
			// single model.
			showItem.setEnabled(HideContainerPropertyItem.computeEnableState(models, model, commonParent));
		}

		// Editability is only switched off here; nothing in this method switches it back on.
		if (!isEditableProject && showItem != null) {
			showItem.setEditable(false);
		}
	}
}
