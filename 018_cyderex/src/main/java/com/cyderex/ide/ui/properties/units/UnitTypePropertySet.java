/*
 * Builds and refreshes the property controls shown for units of one unit type, in either a content
 * form or an operation form. The constructor creates the controls once, in a fixed order: id,
 * name, plugin controls, then the kind-specific items, the custom descriptor, the custom URL name
 * (operation only) and the lower plugin controls. Items that belong only to the other kind are
 * never created and stay null. refresh loads values into each item and sets its enabled and
 * editable state. That state depends on whether the project is editable, which module kind the
 * selection sits in, and whether its top-level view is a site view or a service view.
 * getPropertyItems lists the created items for the section.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.properties.AbstractWebMLPropertySection;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.CustomDescriptorPropertyItem;
import com.cyderex.ide.ui.properties.items.CustomURLValidator;
import com.cyderex.ide.ui.properties.items.LinkOrderPropertyItem;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class UnitTypePropertySet extends
		AbstractPluginUnitTypePropertySet<IUnitType> {

	/**
	 * Fixed at construction; it decides which items exist for the lifetime of the set.
	 */
	private final boolean contentUnit;
	private IdPropertyItem idItem;
	private NamePropertyItem nameItem;
	private NewBooleanPropertyItem landmarkItem;
	private NewBooleanPropertyItem secureItem;
	private NewBooleanPropertyItem protectedItem;
	private LinkOrderPropertyItem linkOrder;
	private TextFieldPropertyItem customURLNameItem;
	private NewBooleanPropertyItem homeItem;
	private NewBooleanPropertyItem defaultItem;
	private CustomDescriptorPropertyItem customDescriptorItem;

	public UnitTypePropertySet(IUnitType unitPropertyHolder,
			boolean contentUnit, Composite parent, UnitPropertySection propSection) {
		super(unitPropertyHolder, parent, propSection);
		this.contentUnit = contentUnit;
		// Must run after contentUnit is assigned, because control creation reads that flag.
		createPropertyControls();
	}

	private void createPropertyControls() {
		int externalEditorsCount = UnitPropertyItemFactory.getMaxExternalEditorsCount(getUnitPropertyHolder());
		// At least one external editor column is used; for example, a factory result of 0 becomes
		// 1.
		externalEditorsCount = Math.max(externalEditorsCount, 1);
		idItem = createIdPropertyItem(externalEditorsCount);
		idItem.createControls(getComposite(), getPropertySection());

		nameItem = new NamePropertyItem(externalEditorsCount);
		nameItem.createControls(getComposite(),
				getPropertySection());

		// Plugin-specific controls sit between the name and the generic items.
		createPluginPropertyControls(externalEditorsCount);
		
		// Content units get only the link-order control among the kind-specific items.
		if (contentUnit) {
			linkOrder = new LinkOrderPropertyItem(externalEditorsCount);
			linkOrder.createControls(getComposite(),
											getPropertySection());
		}

		if (!contentUnit) {

			homeItem = new NewBooleanPropertyItem("home", "Home",
					externalEditorsCount) { //$NON-NLS-1$ //$NON-NLS-2$
				@Override
				protected com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
						IMFElement model, Object data) {
					// refresh passes a _Data here, so the cast holds on that path. Outside a site
					// view the box shows unchecked whatever the unit's own home state is.
					_Data d = (_Data) data;
					if (!d.belongToSiteView)
						return com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
					else
						return ((IUnit) model).isHomeOperation() ? com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED
								: com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				}
			};
			homeItem.createControls(getComposite(), getPropertySection());
			defaultItem = new NewBooleanPropertyItem("default", "Default",
					externalEditorsCount) { //$NON-NLS-1$ //$NON-NLS-2$
				@Override
				protected com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
						IMFElement model, Object data) {
					// Same rule as the home item, but reading the unit's default-operation state.
					_Data d = (_Data) data;
					if (!d.belongToSiteView)
						return com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
					else
						return ((IUnit) model).isDefaultOperation() ? com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED
								: com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				}
			};
			defaultItem.createControls(getComposite(), getPropertySection());
			landmarkItem = new NewBooleanPropertyItem("landmark", "Landmark",
					externalEditorsCount);
			landmarkItem.createControls(getComposite(),
					getPropertySection());
			protectedItem = new NewBooleanPropertyItem("protected",
					"Protected", externalEditorsCount);
			protectedItem.createControls(getComposite(),
					getPropertySection());
			secureItem = new BooleanInheritingPropertyItem("secure",
					"Secure", externalEditorsCount) {

				@Override
				protected com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
						IMFElement model, Object data) {
					// The instanceof test lets null or any other data object fall through to the
					// inherited state. Only service-view units are forced to unchecked.
					if (data instanceof _Data
							&& ((_Data) data).belongToServiceView)
						return com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
					else
						return super.getSingleState(model, data);
				}
			};
			secureItem.createControls(getComposite(), getPropertySection());
		}
		customDescriptorItem = new CustomDescriptorPropertyItem(
				"customDescriptor", "Custom Descriptor", externalEditorsCount);
		customDescriptorItem.createControls(getComposite(),
				getPropertySection());

		if (!contentUnit) {
			customURLNameItem = new TextFieldPropertyItem("customURLName",
					"Custom URL Name", false, externalEditorsCount);
			customURLNameItem.createControls(getComposite(),
					getPropertySection());
			// The custom URL name is checked by the shared CustomURLValidator.
			customURLNameItem
					.setPropertyValidator(CustomURLValidator.getDefault());
		}

		// Plugin controls meant to follow the generic ones are created last.
		createPluginPropertyBelowControls(externalEditorsCount);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject) {
		// Id and name are refreshed for both kinds before any kind-specific item.
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		
		// These module flags are computed over the whole selection and drive the editable and
		// enabled rules below.
		boolean belongToContentModule = AbstractWebMLPropertySection
				.belongToModule(models, IContentModule.class);
		boolean belongToOperationModule = AbstractWebMLPropertySection
				.belongToModule(models, IOperationModule.class);
		boolean belongToHybridModule = AbstractWebMLPropertySection
				.belongToModule(models, IHybridModule.class);

		if (!isEditableProject) {
			nameItem.setReadOnly(true);
		}

		if (contentUnit) {
			linkOrder.refresh(models, model, commonParent, null);
			boolean disableLinkOrder = false;
			// Link ordering is disabled for content units whose type cannot place a layout unit. A
			// model with no resolvable type keeps it enabled, subject to the link count.
			if(model instanceof IContentUnit){
				IUnitType unitType = UnitHelper.getUnitType(model);
				if(unitType != null){
					if(!unitType.canPlaceLayoutUnit()){
						disableLinkOrder = true;
					}
				}
			}
			// Ordering makes sense only with more than one non-transport link. For example, two
			// ordinary links plus one transport link gives a count of 2, so the item is enabled.
			linkOrder
					.setEnabled(!disableLinkOrder && model != null && model.selectElements(
							"Link[@type != 'transport']").size() > 1); //$NON-NLS-1$
			if (!isEditableProject) {
				linkOrder.setEditable(false);
			}
		}

		// Plugin properties are refreshed after the content-only items and before the
		// operation-only items, matching creation order.
		refreshPluginProperties(models, model, commonParent, isEditableProject);

		if (!contentUnit) {
			IMFElement topLevelWebView = WebModelHelper
					.getTopLevelWebView(commonParent);
			
			// The top-level view is taken from the common parent, so the flags describe the
			// selection as a whole.
			boolean belongToSiteView = topLevelWebView instanceof ISiteView;
			
			boolean belongToServiceView = topLevelWebView instanceof IServiceView;
			
			_Data data = new _Data(belongToSiteView,
					belongToServiceView);
			
			// A holder that is not an IUnitType, such as the null holder of the fallback sets,
			// counts as disabling the generic operation properties.
			boolean disableGenericOperationProperties = (getUnitPropertyHolder() instanceof IUnitType) ? ((IUnitType)getUnitPropertyHolder()).disableGenericOperationProperties() : true;

			homeItem.setEnabled(model != null && belongToSiteView);
			
			// The walk climbs out of an operation-units container and then out of an operation
			// group. For example, units inside a group inside an area reach the area after two
			// steps, so Default is enabled in a site view.
			IMFElement affectedElement = commonParent;
			
			if(affectedElement instanceof IOperationUnits){
				affectedElement = affectedElement.getParentElement();
			}
			
			if(affectedElement instanceof IOperationGroup){
				affectedElement = affectedElement.getParentElement();
			}
			
			defaultItem.setEnabled(model != null && belongToSiteView
					&& affectedElement instanceof IArea);

			landmarkItem.refresh(models, model, commonParent, null);
			customURLNameItem.refresh(models, model, commonParent,null);
			// Only home and default receive the _Data, which their getSingleState overrides read.
			homeItem.refresh(models, model, commonParent, data);
			defaultItem.refresh(models, model, commonParent, data);
			protectedItem.refresh(models, model, commonParent, null);
			secureItem.refresh(models, model, commonParent,null);
			
			// In a read-only project every operation item is locked, and the enable rules in the
			// other branch are skipped.
			if (!isEditableProject) {
				homeItem.setEditable(false);
				defaultItem.setEditable(false);
				landmarkItem.setEditable(false);
				protectedItem.setEditable(false);
				secureItem.setEditable(false);
				
				customDescriptorItem.setEditable(false);
				customURLNameItem.setReadOnly(true);
			} else {
				// Landmark is available only in a site view or a hybrid module, and only when the
				// type allows generic operation properties.
				landmarkItem
						.setEnabled((belongToSiteView || belongToHybridModule) && !disableGenericOperationProperties);
				protectedItem.setEditable(!belongToOperationModule);
				protectedItem.setEnabled(!belongToOperationModule && !disableGenericOperationProperties);
				// Secure is locked inside service views and operation modules, where its displayed
				// state is also forced or inherited.
				secureItem.setEditable(!belongToServiceView
						&& !belongToOperationModule);
				secureItem.setEnabled(model != null && !belongToServiceView
						&& !belongToOperationModule && !disableGenericOperationProperties);				
			}
		}

		customDescriptorItem.refresh(models, model, commonParent, null);

		// The descriptor and the custom URL name cannot be edited inside content or hybrid
		// modules.
		if (isEditableProject) {
			boolean editable = !belongToContentModule && !belongToHybridModule;
			customDescriptorItem.setEditable(editable);
			customDescriptorItem.setEnabled(model != null && editable);
			// The null check skips content-unit sets, which never create the custom URL name item.
			if (customURLNameItem != null) {
				// The custom URL name is additionally locked inside operation modules.
				customURLNameItem.setEditable(editable && !belongToOperationModule);
				customURLNameItem
						.setEnabled(model != null && editable && !belongToOperationModule);
			}
		} else {
			customDescriptorItem.setEditable(false);
		}
	}

	/**
	 * Immutable carrier for the view flags computed in refresh, handed to items as their data
	 * argument.
	 */
	private static final class _Data 
	{
		final boolean belongToSiteView;
		final boolean belongToServiceView;

		private _Data(boolean belongToSiteView,
				boolean belongToServiceView) {
			this.belongToSiteView = belongToSiteView;
			this.belongToServiceView = belongToServiceView;
		}
	}

	/**
	 * The list follows creation order and contains only items created for this kind, so no null
	 * entries are added.
	 */
	@Override
	public List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
		List<IPropertyItem> propItem = new ArrayList<IPropertyItem>();
		propItem.add(idItem);
		propItem.add(nameItem);
		propItem.addAll(super.getPropertyItems(models));
		if (contentUnit) {
			propItem.add(linkOrder);
		}
		if (!contentUnit) {
			propItem.add(homeItem);
			propItem.add(defaultItem);
			propItem.add(landmarkItem);
			propItem.add(protectedItem);
			propItem.add(secureItem);
		}
		propItem.add(customDescriptorItem);
		if (!contentUnit) {
			propItem.add(customURLNameItem);  
		}
		return propItem;
	}

}
