/*
 * Property tab for a link: createControls builds the items once, and refresh refills them from the
 * selected link. refresh derives source and target labels from the element kind. It builds the
 * allowed type values from the source and target kinds and from whether the link is intra-page. It
 * enables validate only for form-based source units, disables preserve form inside a content
 * module, and fills the code combo with collector codes when the source is a ModuleInstanceUnit.
 * getCommand turns coupling and code edits into dedicated commands and passes every other property
 * to the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.properties.items.CodePropertyItem;
import com.cyderex.ide.ui.properties.items.CouplingPropertyItem;
import com.cyderex.ide.ui.properties.items.CustomDescriptorPropertyItem;
import com.cyderex.ide.ui.properties.items.KeywordOrderPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class LinkPropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private CodePropertyItem codeItem;
	private CouplingPropertyItem couplingItem;
	private NewBooleanPropertyItem newWindowItem;
	private NewBooleanPropertyItem validateItem;
	private NewBooleanPropertyItem preserveFormItem;
	private CustomDescriptorPropertyItem customDescriptorItem;
	private ComboPropertyItem typeItem;
	private TextFieldPropertyItem sourceItem;
	private TextFieldPropertyItem targetItem;
	private KeywordOrderPropertyItem keywordOrderItem;

	public LinkPropertySection() {
	}

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		// Every item on this grid gets one external editor column.
		final int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		nameItem.createControls(gridComposite, this);

		sourceItem = new TextFieldPropertyItem("sourceUnit", "Source Unit", true, externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		sourceItem.createControls(gridComposite, this);

		targetItem = new TextFieldPropertyItem("target", "Target Unit", true, externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		targetItem.createControls(gridComposite, this);

		codeItem = new CodePropertyItem("code", "Code", externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		codeItem.createControls(gridComposite, this);

		typeItem = new ComboPropertyItem("type", "Type", externalEditorsCount);
		typeItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(typeItem, "Invalid type", ""); //$NON-NLS-1$  //$NON-NLS-1$
		// An inherited empty type also shows the error overlay and the "Invalid type" tooltip.
		typeItem.registerIconImage(ComboPropertyItem.Status.INHERITED_EMPTY, MFImages.get(MFImages.Key.ERROR_OVR)); 
		typeItem.registerIconToolTipText(ComboPropertyItem.Status.INHERITED_EMPTY,"Invalid type");

		couplingItem = new CouplingPropertyItem("Coupling", externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		couplingItem.createControls(gridComposite, this);

		// The checkbox shows the stored value only when the link's parent has a form-based unit
		// type. Any other link always shows unchecked, whatever the attribute holds.
		validateItem = new NewBooleanPropertyItem("validate", "Validate", externalEditorsCount) { //$NON-NLS-1$  //$NON-NLS-1$
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model,
					Object propertyValue) {
				if(model instanceof IGenericLink) {
					IUnitType unitType = UnitHelper.getUnitType(model.getParentElement());
					if(unitType!=null && unitType.isFormBased())
						return super.getSingleState(model, propertyValue);
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}
		};
		validateItem.createControls(gridComposite, this);

		newWindowItem = new NewBooleanPropertyItem("newWindow", "New Window", externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		newWindowItem.createControls(gridComposite, this);

		preserveFormItem = new NewBooleanPropertyItem("preserveForm", "Preserve Form", externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		preserveFormItem.createControls(gridComposite, this);

		customDescriptorItem = new CustomDescriptorPropertyItem("customDescriptor", "Custom Descriptor", externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		customDescriptorItem.createControls(gridComposite, this);

		keywordOrderItem = new KeywordOrderPropertyItem(externalEditorsCount);
		keywordOrderItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// The selected model must be an ILink. Its source is its parent element, and its target is
		// resolved through the id(@to) lookup below.
		ILink link = (ILink) model;
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		IMFElement source = link.getParentElement();
		IMFElement target = link.selectSingleElement("id(@to)"); //$NON-NLS-1$
		
		sourceItem.setText(WebMLElementLabelProvider.INSTANCE.getText(source));
		if (source instanceof IPage) {
			sourceItem.setLabel("Source Page");
		} else {
			sourceItem.setLabel("Source Unit");
		}
		targetItem.setText(WebMLElementLabelProvider.INSTANCE.getText(target));
		if (target instanceof IPage) {
			targetItem.setLabel("Target Page");
		} else if (target instanceof IArea) {
			targetItem.setLabel("Target Area");
		} else {
			targetItem.setLabel("Target Unit");
		}
		// Allowed types, traced through the rules below. A content-unit source on an intra-page
		// link gives normal, automatic and transport. A page source on a link to an operation unit
		// gives normal and transport. An operation-unit source gives transport only. If the source
		// content unit's type cannot place a layout unit, normal and automatic are removed, which
		// leaves transport or nothing.
		boolean intraPage = LinkHelper.isIntraPage(link);
		List<String> types = new ArrayList<String>();
		if (source instanceof IContentUnit || source instanceof IPage) {
			types.add("normal");
		}
		if (source instanceof IContentUnit && intraPage) {
			types.add("automatic");
		}
		if (source instanceof IOperationUnit || intraPage
				|| target instanceof IOperationUnit) {
			types.add("transport");
		}
		if(source instanceof IContentUnit){
			IUnitType unitType = UnitHelper.getUnitType(source);
			if(unitType!=null && !unitType.canPlaceLayoutUnit()){
				types.remove("normal");
				types.remove("automatic");
			}
		}
		typeItem.setItems(types.toArray(ArrayUtils.EMPTY_STRING_ARRAY),
				link.valueOf("@type"), "", "");
		newWindowItem.refresh(models, link, commonParent, null);
		validateItem.refresh(models, link, commonParent, null);
		// Uses the same form-based test as the validate item's getSingleState, so the enabled
		// state matches the displayed state.
		IUnitType unitType = UnitHelper.getUnitType(source);
		if(unitType!=null && unitType.isFormBased()){
			validateItem.setEnabled(true);
		}else{
			validateItem.setEnabled(false);
		}
		couplingItem.refresh(models, link, commonParent, null);
		
		// Inside a ContentModule ancestor, preserve form is disabled and not refreshed, so it
		// keeps whatever it last showed.
		boolean ctnModInternalLink = model.selectSingleElement("ancestor::ContentModule") != null;
		if (!ctnModInternalLink) {
			preserveFormItem.setEnabled(true);
			preserveFormItem.refresh(models, link, commonParent, null);
		} else {
			preserveFormItem.setEnabled(false);
		}
		customDescriptorItem.refresh(models, model, commonParent, null);
		keywordOrderItem.refresh(models, link, commonParent, null);
		IMFElement elem = link.getParentElement();
		// Collector codes apply only when the parent's qualified element name is exactly
		// "ModuleInstanceUnit".
		boolean codeEnabled = "ModuleInstanceUnit".equals(elem.getQName().getQualifiedName());
		if(codeEnabled){
			String[] values = getCodes(link);
			// labels is a separate copy, so values keeps the ids while labels receives the display
			// text.
			String[] labels = values; labels = values.clone();
			for(int i = 0; i < values.length; i++){
				labels[i] = WebMLElementLabelProvider.INSTANCE.getText(link.getElementById(values[i]));
			}
			String currentValue = link.valueOf("@codeRef");
			// A stored codeRef with no available codes still gets one blank entry, so the combo
			// has a list to show the current value against.
			if(!StringUtils.isBlank(currentValue) && ArrayUtils.isEmpty(values)){
				values = labels = new String[] { "" };
			}
			// The combo stays usable when there are codes to pick or a code is already stored.
			boolean enable = !ArrayUtils.isEmpty(values) || !StringUtils.isBlank(currentValue); 
			codeItem.setEnabled(enable);
			// With this flag set, getCommand writes edits to codeRef instead of code.
			codeItem.setCodeRefFlag(true);
			codeItem.setItems(values, labels, currentValue, currentValue, "");
			codeItem.setText(currentValue);
			codeItem.setLabel("Collector Code");
		}else{
			codeItem.setEnabled(false);
			codeItem.setCodeRefFlag(false);
			codeItem.setText("");
			codeItem.setLabel("Code");
		}
		// In a read-only project every item is locked. Items are never unlocked here, since
		// nothing in refresh sets them back to editable.
		if (!isEditableProject) {
			idItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			sourceItem.setReadOnly(true);
			targetItem.setReadOnly(true);
			codeItem.setEditable(false);
			typeItem.setEditable(false);
			newWindowItem.setEditable(false);
			validateItem.setEditable(false);
			couplingItem.setEditable(false);
			preserveFormItem.setEditable(false);
			customDescriptorItem.setEditable(false);
			keywordOrderItem.setEditable(false);
		}
	}

	/**
	 * For an operation-unit parent, it concatenates LinkHelper.getCodes for true and then false.
	 * With zero or one combined code it returns an empty array, so a single code offers no choice.
	 * Any other parent delegates to LinkHelper.getCodes(link).
	 */
	private String[] getCodes(ILink link) {
		if(link.getParentElement() instanceof IOperationUnit){
			List<String> codes = new ArrayList<String>();
			codes.addAll(LinkHelper.getCodes((IOperationUnit)link.getParentElement(), true));
			codes.addAll(LinkHelper.getCodes((IOperationUnit)link.getParentElement(), false));
			if(codes.size()<=1) return ArrayUtils.EMPTY_STRING_ARRAY;
			return codes.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
		}else {
			return LinkHelper.getCodes(link);
		}
	}
	
	/**
	 * Returns null for a missing model or a multi-selection, so these edits apply only to a single
	 * link. The model must be an IGenericLink.
	 */
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		if (model==null || !isSingleModel) return null;
		IGenericLink link = (IGenericLink) model;
		if (propertyId.equals("automaticCoupling")) {
			// Only Boolean.TRUE turns automatic coupling on. A null or any other value turns it
			// off.
			return new UpdateLinkCouplingCommand(link, null, Boolean.TRUE.equals(value));
		} else if (propertyId.equals("code")) {
			String attr1 = "code";
			String attr2 = "codeRef";
			// The first attribute receives the value, with null written as "". The flag set by
			// refresh decides whether that attribute is codeRef or code.
			if(codeItem.isCodeRefFlag()){
				attr1 = "codeRef";
				attr2 = "code";
			}
			return new SetAttributePairCommand(link, attr1, attr2, value == null ? "" : value.toString(), null, link.getModelId(), getEditPartViewer());
		} else {
			return super.getCommand(propertyId, link, value);
		}
	}
}
