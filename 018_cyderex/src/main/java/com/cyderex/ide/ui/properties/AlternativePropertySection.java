/*
 * Property section for an element with an id, a name and a default-page reference. createControls
 * lays out the three items. refresh loads id and name through their items but fills the
 * default-page field directly with the name of the element that @defaultPage refers to. In a
 * non-editable project all three fields become read-only.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class AlternativePropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private TextFieldPropertyItem defaultPageItem;

	public AlternativePropertySection() {
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = this.getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		this.idItem = new IdPropertyItem(externalEditorsCount);
		this.idItem.createControls(gridComposite, this);
		this.nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		this.nameItem.createControls(gridComposite, this);
		this.defaultPageItem = new TextFieldPropertyItem("defaultPage", "Default Page", true, externalEditorsCount);
		this.defaultPageItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		this.idItem.refresh(models, model, commonParent, null);
		this.nameItem.refresh(models, model, commonParent, null);
		// The XPath id() call resolves the stored id to its element and reads that element's
		// @name. The field therefore shows a name instead of the raw id.
		String alternativeName = model.valueOf("id(@defaultPage)/@name");
		this.defaultPageItem.setText(alternativeName);
		if(!isEditableProject) {
			this.idItem.setReadOnly(true);
			this.nameItem.setReadOnly(true);
			this.defaultPageItem.setReadOnly(true);
		}

	}
}
