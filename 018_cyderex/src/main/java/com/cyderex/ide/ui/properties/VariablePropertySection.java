/*
 * Edits a variable's id, name, type, unit, parameter and value in a property sheet. createControls
 * lays the items out in one grid, and the type combo marks an invalid or inherited-empty type with
 * an error icon. refresh loads the items from the selected model and locks them for read-only
 * projects. The unit and parameter items are built as a linked pair, each given the other's
 * attribute name. getCommand handles only single-model edits and passes a unit change through as a
 * ready-made command.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.VariableParameterPropertyItem;
import com.cyderex.ide.ui.properties.items.VariableUnitPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class VariablePropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem typeItem;
	private VariableParameterPropertyItem parameterItem;
	private TextFieldPropertyItem valueItem;
	private VariableUnitPropertyItem unitIdItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);

		final int externalEditorsCount = 2;

		// ID item
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		// Name item
		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		
		// Type item
		typeItem = new ComboPropertyItem("type", "Type",
				externalEditorsCount,true);
		typeItem.createControls(gridComposite, this);
		typeItem.setItems(GeneralPropertyHelper.getVariablesTypes(), "string", "","");
		registerDefaultErrorIcons(typeItem,"Invalid type", "");
		// INHERITED_EMPTY gets the same error overlay and "Invalid type" tooltip as the default
		// error icons, so an empty inherited type is flagged like an invalid one.
		typeItem.registerIconImage(ComboPropertyItem.Status.INHERITED_EMPTY,
				MFImages.get(MFImages.Key.ERROR_OVR));
			typeItem.registerIconToolTipText(ComboPropertyItem.Status.INHERITED_EMPTY,"Invalid type");
		
		
		// UnitId item, linked to the parameter feature
		unitIdItem = new VariableUnitPropertyItem("unitId", "parameter",
				"Unit", externalEditorsCount);
		// Unit is created before Parameter, so it appears above it in the grid.
		unitIdItem.createControls(gridComposite, this);

		// Parameter item, linked to the unitId feature
		parameterItem = new VariableParameterPropertyItem("parameter", "unitId",
				"Parameter", externalEditorsCount);
		parameterItem.createControls(gridComposite, this);

		// Value
		valueItem = new TextFieldPropertyItem("value", "Value", false,
				externalEditorsCount);
		valueItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects) {

		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		// Type is set from the raw attribute and not through refresh; defaultString turns a
		// missing value into an empty string.
		typeItem.setText(StringUtils.defaultString(model.valueOf("@type")));
		unitIdItem.refresh(models, model, commonParent, null);
		// Unit and parameter are re-enabled on every refresh, after their own refresh and before
		// the read-only check below may lock them.
		unitIdItem.setEnabled(true);
		parameterItem.refresh(models, model, commonParent, null);
		parameterItem.setEnabled(true);
		valueItem.refresh(models, model, commonParent, null);

		// For read-only projects the text items use setReadOnly while the combo and linked items
		// use setEditable; the ID item keeps its refreshed state.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			unitIdItem.setEditable(false);
			parameterItem.setEditable(false);
			valueItem.setReadOnly(true);
			typeItem.setEditable(false);
		}
	}



	@Override
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		// A command is built only for a non-null model in a single selection; every other case
		// returns null.
		if (model != null && isSingleModel) {
			if ("unitId".equals(propertyId)) {
				// For unitId the value must already be a Command and is returned unchanged; any
				// other type fails the cast with ClassCastException.
				return (Command) value;
			}
			// Other properties go to the three-argument base getCommand, which does not receive
			// the isSingleModel flag.
			return super.getCommand(propertyId, model, value);
		}

		// multi model command are not supported
		return null;
	}
}
