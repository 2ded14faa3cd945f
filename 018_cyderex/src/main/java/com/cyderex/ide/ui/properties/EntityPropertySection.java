/*
 * Edits an entity's ID, name, super entity, duration, derivation query and attribute order. Two
 * items translate between what is stored and what is shown. The super entity row resolves the
 * stored id to that entity's name, and the duration combo merges duration and volatileScope into
 * one choice. getCommand applies the reverse mapping, writing both attributes in one
 * SetAttributesCommand. It also turns a derivation query that holds nothing beyond its prefix into
 * an empty value, and any other property goes to the inherited command.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.ui.commands.SetAttributesCommand;
import com.cyderex.ide.ui.properties.items.DerivationPropertyItem;
import com.cyderex.ide.ui.properties.items.OrderingPropertyItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class EntityPropertySection extends AbstractWebMLPropertySection implements IBulkSection {

	private IdPropertyItem idItem; // ID
	private NamePropertyItem nameItem; // Name
	private TextFieldPropertyItem superEntityItem; // Super Entity
	private ComboPropertyItem durationItem; // Duration
	private DerivationPropertyItem derivationItem; // Derivation
	private OrderingPropertyItem attributeOrderingItem; // Attribute Order

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 2;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new NamePropertyItem(externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		superEntityItem = new TextFieldPropertyItem("superEntity", "Super Entity", true, externalEditorsCount) {
			@Override
			public String getModelValue(IMFElement model) {
				if (model == null) {
					return "";
				}
				// The expression follows the Generalization child's superEntity id to the element
				// it refers to and keeps that element only if it is an Entity. The row then shows
				// that entity's name, and a null model shows an empty string.
				return model.valueOf("id(Generalization/@superEntity)/self::Entity/@name");
			}
		};
		superEntityItem.createControls(gridComposite, this);
		durationItem = new ComboPropertyItem("duration", "Duration", externalEditorsCount) {
			@Override
			public String getModelValue(IMFElement model) {
				String duration = super.getModelValue(model);
				String volatileScope = model.valueOf("@volatileScope");
				// For example, duration "volatile" with volatileScope "application" shows as
				// "volatileApplication". "volatile" with any other scope stays "volatile", and
				// "persistent" passes through unchanged.
				if (duration.equals("volatile") && volatileScope.equals("application")) {
					return "volatileApplication";
				}
				return duration;
			}
		};
		durationItem.createControls(gridComposite, this);
		// The first array holds the stored choice keys and the second holds their labels, in
		// matching positions.
		durationItem.setItems(new String[] { "persistent", "volatile", "volatileApplication" }, new String[] {
				"persistent", "volatile (session scope)", "volatile (application scope)" }, "persistent", "",
				"persistent");
		derivationItem = new DerivationPropertyItem("derivationQuery", "Derivation", externalEditorsCount);
		derivationItem.createControls(gridComposite, this);
		attributeOrderingItem = new OrderingPropertyItem("attributeOrder", "Attribute Order", "Attribute",
				externalEditorsCount);
		attributeOrderingItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		superEntityItem.refresh(models, model, commonParent, null);
		// The super entity, derivation and attribute-order items are enabled only when a model is
		// present.
		superEntityItem.setEnabled(model != null);
		durationItem.refresh(models, model, commonParent, null);
		derivationItem.refresh(models, model, commonParent, null);
		derivationItem.setEnabled(model != null);
		attributeOrderingItem.refresh(models, model, commonParent, null);
		attributeOrderingItem.setEnabled(model != null);
		if (!isEditableProject) {
			idItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			superEntityItem.setReadOnly(true);
			durationItem.setEditable(false);
			derivationItem.setEditable(false);
			attributeOrderingItem.setEditable(false);
		}
	}

	@Override
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		if (model == null) {
			return null;
		}
		if ("derivationQuery".equals(propertyId)) {
			// transform info in derivationQuery (empty if blank)
			value = ((DerivationPropertyItem.Info) value).getDerivationQuery();
			// The prefix is removed before the blank check, so a query that holds only its prefix
			// is stored as an empty derivation. The resulting value then goes on to the inherited
			// command.
			if (StringUtils.isBlank(DataModelHelper.removeQueryPrefix(value.toString()))) {
				value = "";
			}
		} else if ("duration".equals(propertyId)) {
			// "volatileApplication" is stored as duration "volatile" with application scope
			Map<String, String> valueMap = new HashMap<String, String>();
			if ("volatileApplication".equals(value)) {
				valueMap.put(propertyId, "volatile");
				valueMap.put("volatileScope", "application");
			} else {
				// Any other choice clears volatileScope to an empty string, so a scope left over
				// from an earlier volatileApplication choice does not remain. For example,
				// choosing "persistent" writes duration=persistent and volatileScope="".
				valueMap.put(propertyId, (String) value);
				valueMap.put("volatileScope", "");
			}
			// Both attributes go into a single command, so they always change together.
			return new SetAttributesCommand(model, valueMap, model.getModelId(), getEditPartViewer());
		}
		return super.getCommand(propertyId, model, value);
	}

}
