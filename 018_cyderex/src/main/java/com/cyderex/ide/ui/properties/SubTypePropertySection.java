/*
 * Edits a subtype with three items: id, name and a type combo. createControls builds the items and
 * gives the combo its type choices and error icons. refresh loads the id through the item's own
 * refresh, sets name and type directly from @name and @type, and locks name and type when the
 * project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DataModelHelper;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class SubTypePropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem typeItem;

	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		typeItem = new ComboPropertyItem("type", "Type", externalEditorsCount);
		typeItem.createControls(gridComposite, this);
		// The choices are the attribute types that DataModelHelper reports as supporting a locale
		// pattern. This call uses a single-array overload of setItems with "float" as its next
		// argument.
		typeItem.setItems(
				DataModelHelper.getAttributeTypesSupportingLocalePattern(), 
				"float", 
				"",
				"");
		registerDefaultErrorIcons(typeItem, "Invalid type", "");
		// The INHERITED_EMPTY status gets the same error overlay and "Invalid type" tooltip as the
		// default errors. A type that is neither set nor inherited is therefore flagged like an
		// invalid one.
		typeItem.registerIconImage(ComboPropertyItem.Status.INHERITED_EMPTY, MFImages.get(MFImages.Key.ERROR_OVR));
		typeItem.registerIconToolTipText(ComboPropertyItem.Status.INHERITED_EMPTY, "Invalid type");
	}
	
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.setText(model.valueOf("@name"));
		// The combo receives the raw @type text; checking it against the offered choices is left
		// to the combo.
		typeItem.setText(model.valueOf("@type"));
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			typeItem.setEditable(false);
		}
		
	}

}
