/*
 * Offers a single boolean switch, Show Attributes, for entities, stored in the gr:hideAttributes
 * attribute. It locks the switch when the project is not editable, and the class implements
 * IBulkSection.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class EntityAppearancePropertySection extends AbstractWebMLPropertySection implements IBulkSection {

	private NewBooleanPropertyItem showAttributesItem; // Show Attributes

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// The attribute records hiding while the label talks about showing, and this anonymous
		// subclass makes isNegative return true for this item. The layout value passed here is 0,
		// where the other sections pass 1, 2 or 3.
		showAttributesItem = new NewBooleanPropertyItem("gr:hideAttributes", "Show Attributes", 0) {
			protected boolean isNegative() {
				return true;
			}
		};
		showAttributesItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		showAttributesItem.refresh(models, model, commonParent, null);
		if (!isEditableProject) {
			showAttributesItem.setEditable(false);
		}
	}

}
