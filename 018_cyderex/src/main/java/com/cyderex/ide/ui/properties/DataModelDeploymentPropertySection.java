/*
 * Edits a data model's deployment settings: a Java package name text field, a volatile key policy
 * combo with two fixed choices, and a boolean item for using pure Hibernate entities. refresh
 * reloads all three from the selection and locks them when the project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class DataModelDeploymentPropertySection extends AbstractWebMLPropertySection {
	
	private TextFieldPropertyItem packageNameItem;
	private ComboPropertyItem volatileKeyPolicyItem;
	private NewBooleanPropertyItem usePureHibernateEntitiesItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		packageNameItem = new TextFieldPropertyItem("packageName", "Java Package Name", false, externalEditorsCount);
		packageNameItem.createControls(gridComposite, this);

		volatileKeyPolicyItem = new ComboPropertyItem("volatileKeyPolicy", "Volatile Key Policy",
				externalEditorsCount, true);
		volatileKeyPolicyItem.createControls(gridComposite, this);

		// Values and labels match by index; the empty value carries the random-key-on-duplicate
		// label, and "onDuplicateError" is the only other choice.
		String[] values = {"", "onDuplicateError"};
		String[] label = {"On Duplicate Generate Random", "On Duplicate Error"};

		volatileKeyPolicyItem.setItems(values, label, "", "", "");
		// The error message is "Invalid " plus the combo's label text, for example "Invalid
		// Volatile Key Policy".
		registerDefaultErrorIcons(volatileKeyPolicyItem, "Invalid " + volatileKeyPolicyItem.getLabelText(), "");

		usePureHibernateEntitiesItem = new NewBooleanPropertyItem("usePureHibernateEntities", 
				"Use Pure Hibernate Entities", externalEditorsCount);
		usePureHibernateEntitiesItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, 
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		packageNameItem.refresh(models, model, commonParent, null);
		volatileKeyPolicyItem.refresh(models, model, commonParent, null);
		usePureHibernateEntitiesItem.refresh(models, model, commonParent, null);
		// The text field is locked with setReadOnly, and the combo and boolean item with
		// setEditable(false).
		if (!isEditableProject) {
			packageNameItem.setReadOnly(true);
			volatileKeyPolicyItem.setEditable(false);
			usePureHibernateEntitiesItem.setEditable(false);
		}
	}
	
}
