/*
 * Edits a link owned by a unit or group: id, name, source and target names, result code, parameter
 * coupling, preserve-form, custom descriptor and keyword order. refresh relabels source and target
 * by element kind and summarises the coupling. It fills the code editor with plain codes or, when
 * the link uses codes as id references, with the referenced elements shown by their labels.
 * getCommand turns coupling and code edits into dedicated commands, relying on the code-reference
 * flag that the last refresh stored in the code item.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.properties.items.CodePropertyItem;
import com.cyderex.ide.ui.properties.items.CouplingPropertyItem;
import com.cyderex.ide.ui.properties.items.CustomDescriptorPropertyItem;
import com.cyderex.ide.ui.properties.items.KeywordOrderPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitType;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class OKLinkPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private CodePropertyItem codeItem;

	private CouplingPropertyItem couplingItem;

	private NewBooleanPropertyItem preserveFormItem;

	private CustomDescriptorPropertyItem customDescriptorItem;

	private TextFieldPropertyItem sourceItem;

	private TextFieldPropertyItem targetItem;

	private KeywordOrderPropertyItem keywordOrderItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		Composite mainComposite = getWidgetHelper()
				.createMainGridComposite(parent);

		int external = 1;
		idItem = new IdPropertyItem(external);
		idItem.createControls(mainComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, external);
		nameItem.createControls(mainComposite, this);

		sourceItem = new TextFieldPropertyItem("sourceUnit", "Source Unit",
				true, external);
		sourceItem.createControls(mainComposite, this);

		targetItem = new TextFieldPropertyItem("target", "Target Unit", true,
				external);
		targetItem.createControls(mainComposite, this);

		codeItem = new CodePropertyItem("code", "Code", external);
		codeItem.createControls(mainComposite, this);

		couplingItem = new CouplingPropertyItem("Coupling", external);
		couplingItem.createControls(mainComposite, this);

		preserveFormItem = new NewBooleanPropertyItem("preserveForm",
				"Preserve Form", external);
		preserveFormItem.createControls(mainComposite, this);

		customDescriptorItem = new CustomDescriptorPropertyItem(
				"customDescriptor", "Custom Descriptor", external);
		customDescriptorItem.createControls(mainComposite, this);

		keywordOrderItem = new KeywordOrderPropertyItem(external);
		keywordOrderItem.createControls(mainComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// id(@to) resolves the element whose id equals the link's to attribute; anything that is
		// not a page, area or unit, null included, falls to the Target Group label.
		IMFElement target = model.selectSingleElement("id(@to)");
		IMFElement parent = model.getParentElement();

		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);

		// The source is the link's parent element, shown by its name.
		sourceItem.setText(parent.valueOf("@name"));
		targetItem.setText(model.valueOf("id(@to)/@name"));

		if (target instanceof IPage) {
			targetItem.setLabel("Target Page");
		} else if (target instanceof IArea) {
			targetItem.setLabel("Target Area");
		} else if (target instanceof IUnit) {
			targetItem.setLabel("Target Unit");
		} else { // Group
			targetItem.setLabel("Target Group");
		}

		if (parent instanceof IUnit) {
			sourceItem.setLabel("Source Unit");
		} else { // Group
			sourceItem.setLabel("Source Group");
		}

		IGenericLink link = (IGenericLink) model;
		// Boolean.valueOf is true only for "true" in any case, so an empty attribute gives false
		// and the item shows, for example, "2 Coupled Parameters" for two LinkParameter children.
		boolean automaticCoupling = Boolean.valueOf(link
				.valueOf("@automaticCoupling"));
		couplingItem.setText(
				automaticCoupling ? "Automatic"
						: link.selectElements("LinkParameter").size()
								+ " Coupled Parameters", automaticCoupling);

		IMFElement elem = link.getParentElement();
		if (elem instanceof IUnit) {
			IUnit unit = (IUnit) elem;
			IUnitType unitType = UnitHelper.getUnitType(unit);
			if (unitType != null && unitType.isOperation()) {
				codeItem.setEnabled(unitType.isMultipleOKLinkCardinality());
			} else {
				codeItem.setEnabled(false);
			}
		} else {
			codeItem.setEnabled(false);
		}

		// ignoreCodes turns a null result, and the two-entry list with a blank first code under a
		// ModuleInstanceUnit parent, into an empty array.
		String[] values = LinkHelper.getCodes(link);
		if (ignoreCodes(values, link)) {
			values = ArrayUtils.EMPTY_STRING_ARRAY;
		}
		// Labels share the values array unless codes are id references, in which case each id is
		// looked up and shown through the label provider.
		String[] labels = values;
		boolean codeRefFlag = LinkHelper.useCodesAsIdReference(link);
		if (codeRefFlag) {
			labels = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				labels[i] = WebMLElementLabelProvider.INSTANCE.getText(link
						.getElementById(values[i]));
			}
		}
		// The current selection is read from @codeRef in reference mode and from @code otherwise.
		String currentValue = !codeRefFlag ? link.valueOf("@code") : link
				.valueOf("@codeRef");
		// When a value is set but no codes exist, values and labels become a single blank entry
		// instead of staying empty.
		if (!StringUtils.isBlank(currentValue) && ArrayUtils.isEmpty(values)) {
			values = labels = new String[] { "" };
		}

		// The editor is disabled only in reference mode with no codes and a blank current value;
		// in plain code mode it is always enabled.
		boolean enable = !ArrayUtils.isEmpty(values) || !codeRefFlag
				|| !StringUtils.isBlank(currentValue);

		codeItem.setEnabled(enable);
		codeItem.setCodeRefFlag(codeRefFlag);
		if (codeRefFlag) {
			codeItem.setLabel("Collector Code");
		} else {
			codeItem.setLabel("Code");
		}
		codeItem.setItems(values, labels, currentValue, currentValue, "");
		codeItem.setText(currentValue);

		preserveFormItem.refresh(models, link, commonParent, null);
		customDescriptorItem.refresh(models, model, commonParent, null);
		keywordOrderItem.refresh(models, link, commonParent, null);

		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			sourceItem.setReadOnly(true);
			targetItem.setReadOnly(true);
			couplingItem.setEditable(false);
			codeItem.setEditable(false);
			preserveFormItem.setEditable(false);
			customDescriptorItem.setEditable(false);
			keywordOrderItem.setEditable(false);
		}
	}

	/**
	 * Returns true for a null code list, or when the parent element is named ModuleInstanceUnit
	 * and exactly two codes exist with a blank first one, as with ["", "x"].
	 */
	private boolean ignoreCodes(String[] values, IGenericLink link) {
		if (values == null) {
			return true;
		}
		if (link.getParentElement().getQName().getName()
				.equals("ModuleInstanceUnit")
				&& values.length == 2 && StringUtils.isBlank(values[0])) {
			return true;
		}
		return false;
	}

	@Override
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		// Edits apply only to a single non-null model; a multi-selection or a null model returns
		// no command.
		if (model != null && isSingleModel) {
			IGenericLink link = (IGenericLink) model;
			if (propertyId.equals("automaticCoupling")) {
				// Only a value equal to Boolean.TRUE turns automatic coupling on; anything else,
				// null included, turns it off.
				return new UpdateLinkCouplingCommand(link, null,
						Boolean.TRUE.equals(value)); 
			} 
			
			if (propertyId.equals("code")) {
				String attr1 = "code";
				String attr2 = "codeRef";
				// In reference mode the new value goes to codeRef and code becomes the paired
				// attribute; the flag read here is the one set by the last refresh.
				if (codeItem.isCodeRefFlag()) {					
					attr1 = "codeRef";
					attr2 = "code";
				}
				// A null value is written as an empty string.
				return new SetAttributePairCommand(link,
						attr1, attr2,
						value == null ? "" : value.toString(), null,
						link.getModelId(), getEditPartViewer());
			}
			// Other properties go to the superclass's three-argument getCommand, which drops
			// isSingleModel.
			return super.getCommand(propertyId, link, value);
		}
		return null;
	}

	@Override
	protected String getHelpContextId(IMFElement model) {
		// OK links are tested before KO links; any other model uses the superclass's help context.
		if (model instanceof IOKLink) {
			return "com.cyderex.ide.ui.OKLinkPropertySection";
		}
		if (model instanceof IKOLink) {
			return "com.cyderex.ide.ui.KOLinkPropertySection";
		}
		return super.getHelpContextId(model);
	}

}
